// Stand-in for afinal's bitmap loader (net.tsz.afinal, a customised copy no registry serves): loads a picture from an
// http(s) URL, a file: URL or a file path, keeps it in a memory and a disk cache, and clears both. The short names are
// the ones the project calls: a(Context) the loader, a() clear the cache, a(url, f) load, f.a(Bitmap) the result.
package net.tsz.afinal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class a_2 {

    public interface f {
        void a(Bitmap bitmap);
    }

    private static a_2 instance;

    private final File diskDir;
    private final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler main = new Handler(Looper.getMainLooper());
    private final OkHttpClient client = new OkHttpClient();

    private a_2(Context context) {
        diskDir = new File(context.getCacheDir(), "afinal");
    }

    public static synchronized a_2 a(Context context) {
        if (instance == null) {
            instance = new a_2(context.getApplicationContext());
        }
        return instance;
    }

    /** Clears the memory and the disk cache. */
    public void a() {
        memory.evictAll();
        File[] files = diskDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /** Loads the picture in the background; the callback gets it (null if it can't be had) on the main thread. */
    public void a(final String uri, final f callback) {
        Bitmap cached = uri == null ? null : memory.get(uri);
        if (cached != null) {
            callback.a(cached);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(uri);
                if (bitmap != null) {
                    memory.put(uri, bitmap);
                }
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.a(bitmap);
                    }
                });
            }
        });
    }

    private Bitmap load(String uri) {
        if (uri == null || uri.length() == 0) {
            return null;
        }
        if (!uri.startsWith("http://") && !uri.startsWith("https://")) {
            return BitmapFactory.decodeFile(uri.startsWith("file:") ? uri.substring(5).replaceFirst("^//", "") : uri);
        }
        try {
            File file = new File(diskDir, new BigInteger(1, MessageDigest.getInstance("MD5")
                    .digest(uri.getBytes("UTF-8"))).toString(16));
            if (!file.exists()) {
                Response response = client.newCall(new Request.Builder().url(uri).build()).execute();
                try {
                    if (!response.isSuccessful()) {
                        return null;
                    }
                    diskDir.mkdirs();
                    InputStream in = response.body().byteStream();
                    OutputStream out = new FileOutputStream(file);
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                    out.close();
                } finally {
                    response.close();
                }
            }
            return BitmapFactory.decodeFile(file.getPath());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
