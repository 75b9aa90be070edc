/*
 * Started service that downloads an APK on its own thread with OkHttp, optionally mirrors progress
 * in an ongoing notification, then opens the installer. Bytes go to a .part file that is renamed
 * to the final name only after a full read, and the final path is saved in private preferences.
 * installApk and getDownloadedVersion read that saved path, so they work later from any Context
 * while the file still exists. A failure ends in a toast on the main thread, and the notification
 * is removed either way.
 */
package com.updateapk;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.logutil.AppLogger;
import com.logutil.FileUriHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 下载新版本 APK (extras: url, SDCardPath, fileName, iconId, isShowProcessDlg), 显示进度时用通知栏的进度条;
 * 下载完成后记下文件并安装.
 */
public class DownloadService extends Service {
    private static final String PREFS = "DownloadService";
    private static final String KEY_APK = "apkPath";
    private static final String CHANNEL = "apk_download";
    private static final int NOTIFY_ID = 0x4170;

    /**
     * Toasts and the installer launch are posted here because download runs off the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // Without a url there is nothing to fetch, so this start is stopped at once.
        if (intent == null || intent.getStringExtra("url") == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // Network calls cannot run on the main thread, so each start gets its own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(intent);
                // stopSelf with startId only stops the service if no later start has arrived.
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    private void download(Intent intent) {
        String url = intent.getStringExtra("url");
        File dir = new File(intent.getStringExtra("SDCardPath"));
        File apk = new File(dir, intent.getStringExtra("fileName"));
        boolean showProgress = intent.getBooleanExtra("isShowProcessDlg", false);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder progress = null;
        if (showProgress) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android O and later need a notification channel before posting, and low
                // importance keeps it silent.
                nm.createNotificationChannel(new NotificationChannel(CHANNEL, "下载", NotificationManager.IMPORTANCE_LOW));
            }
            progress = new NotificationCompat.Builder(this, CHANNEL)
                    .setSmallIcon(intent.getIntExtra("iconId", android.R.drawable.stat_sys_download))
                    .setContentTitle(apk.getName())
                    .setOngoing(true)
                    .setProgress(100, 0, false);
            nm.notify(NOTIFY_ID, progress.build());
        }
        try {
            dir.mkdirs();
            // Writing to a separate .part file means the final name never holds a half-downloaded
            // APK.
            File part = new File(dir, apk.getName() + ".part");
            Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
            try {
                if (!response.isSuccessful()) {
                    throw new java.io.IOException("HTTP " + response.code());
                }
                // contentLength is -1 when the server sends no length, so the percent then stays
                // 0.
                long total = response.body().contentLength();
                InputStream in = response.body().byteStream();
                OutputStream out = new FileOutputStream(part);
                byte[] buffer = new byte[8192];
                long done = 0;
                int shown = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // For example, 5,000,000 of 20,000,000 bytes gives 25.
                    int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    // Updating only when the whole percent changes caps the notification at about
                    // 101 posts.
                    if (progress != null && percent != shown) {
                        shown = percent;
                        nm.notify(NOTIFY_ID, progress.setProgress(100, percent, false).build());
                    }
                }
                out.close();
            } finally {
                response.close();
            }
            // The old APK is removed first because renameTo may fail onto an existing file.
            apk.delete();
            if (!part.renameTo(apk)) {
                throw new java.io.IOException("rename " + part);
            }
            // commit is synchronous, so the path is saved before the install posted next reads it.
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_APK, apk.getPath()).commit();
            AppLogger.log("DownloadService", "downloaded " + apk);
            main.post(new Runnable() {
                @Override
                public void run() {
                    installApk(DownloadService.this);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            main.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(DownloadService.this, "下载失败", Toast.LENGTH_SHORT).show();
                }
            });
        } finally {
            if (progress != null) {
                // Runs on success and failure alike, so no progress notification is left behind.
                nm.cancel(NOTIFY_ID);
            }
        }
    }

    private static File downloadedApk(Context context) {
        String path = context.getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_APK, null);
        // A stored path whose file is gone counts as no download.
        return path == null || !new File(path).isFile() ? null : new File(path);
    }

    /**
     * 安装最近下载的 APK
     */
    public static void installApk(Context context) {
        File apk = downloadedApk(context);
        if (apk == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileUriHelper.getUriForFile(context, apk), "application/vnd.android.package-archive");
        // NEW_TASK is needed because the context may be a service, and the read grant lets the
        // installer open the content uri.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    /**
     * 最近下载的 APK 的 versionCode, 没有时为 0
     */
    public static float getDownloadedVersion(Context context) {
        File apk = downloadedApk(context);
        PackageInfo info = apk == null ? null : context.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
        // The int versionCode is returned widened to float.
        return info == null ? 0 : info.versionCode;
    }
}
