/*
 * Uploads a list of local files one at a time and reports every step to page scripts through a
 * Handler. Any file above a size limit is re-encoded as JPEG before it is posted. start() begins
 * at index 0. Each step runs on a fresh thread, the upload is posted from the UI thread, and its
 * success or error callback starts the next index, so files go strictly one after another. One
 * shared params object is reused for every request, and only its file entry is replaced each time.
 * Compressed copies are collected in tempFiles and deleted once the index passes the end, just
 * before the completion message.
 */
package com.solvelio.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Response;
import com.logutil.AppLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

// 压缩上传
public class CompressUploader {
    /**
     * Must be an Activity, because uploadFile casts it to post from the UI thread and also uses it
     * as the request tag.
     */
    private Context context;
    private List<File> files;
    private int quality;
    private String url; // 服务器地址
    private AsyncHttpClient client;
    private HttpParams params; // 除file外的其他参数
    private Handler handler; // 用于通知前端js

    /**
     * Size threshold in bytes, compared against File.length(). Files at or under it are sent
     * unchanged.
     */
    private long maxSize;

    private List<File> tempFiles; // 为了最后删除缓存文件

    public CompressUploader(Context context, JSONArray filePaths, double quality, String url, HttpParams params, Handler handler, long maxSize) {
        this.context = context;
        // The cast drops the fraction, so 85.9 becomes 85.
        this.quality = (int) quality; // the page's JPEG quality, 0-100
        this.url = url;
        this.params = params;
        this.handler = handler;
        this.maxSize = maxSize;

        client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(context));
        files = new ArrayList<File>();
        tempFiles = new ArrayList<File>();
        // Entries that cannot be read as strings are logged and skipped. Indices then refer to
        // this list, not to the positions in the original array.
        for (int i = 0; i < filePaths.length(); i++) {
            try {
                String path = filePaths.getString(i);
                files.add(new File(path));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles one index on a new background thread. When that file finishes, it moves on to index
     * + 1, whether the upload succeeded or failed.
     */
    private void compressAndUpload(final int index) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Past the last file: delete the compressed temporaries, then tell the page the
                // batch is complete. An empty path list comes straight here on the first call.
                if (index >= files.size()) {
                    for (int i = 0; i < tempFiles.size(); i++) {
                        tempFiles.get(i).delete();
                    }
                    sendJsMessage("javascript:nativeCore.uploadComplete()");
                    return;
                }

                sendJsMessage("javascript:nativeCore.uploadStart(" + index + ")");

                File infile = files.get(index);
                AppLogger.log("CompressAndUpload", "CompressAndUpload run infile.length()=" + infile.length());

                // Files no larger than maxSize are not decoded. For example, with maxSize 500000,
                // a 400000-byte file is uploaded as it is.
                if (infile.length() <= maxSize) {
                    uploadFile(index, infile);
                    return;
                }

                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inJustDecodeBounds = false;
                opt.inDither = false; /* 不进行图片抖动处理 */
                opt.inPreferredConfig = null; /* 设置让解码器以最佳方式解码 */
                opt.inPurgeable = true;
                opt.inInputShareable = true;
                // Decodes the full image at its native size with no sampling, so memory use grows
                // with the pixel count.
                Bitmap bitmap = BitmapFactory.decodeFile(infile.getAbsolutePath(), opt);
                if (bitmap == null) {
                    // 解不出图片时不压缩, 原文件照传
                    uploadFile(index, infile);
                    return;
                }

                // Output goes to the root of external storage and is named by index, so each file
                // in the batch gets its own temporary path.
                String f = Environment.getExternalStorageDirectory() + "/_" + index + "_compress.jpg";

                FileOutputStream fos;
                try {
                    fos = new FileOutputStream(f);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                    try {
                        fos.close();

                        File outfile = new File(f);
                        AppLogger.log("CompressAndUpload", "CompressAndUpload run outfile.length()=" + outfile.length());

                        // Keeps whichever file is smaller. If re-encoding a 2 MB file yields 2.3
                        // MB, the copy is deleted and the original is sent; only kept copies are
                        // queued for deletion.
                        if (outfile.length() > infile.length()) {
                            outfile.delete();
                        } else {
                            tempFiles.add(outfile);
                            infile = outfile;
                        }
                        uploadFile(index, infile);

                    } catch (IOException e) {
                        e.printStackTrace();
                        // If the stream cannot be closed, this index is reported as failed and the
                        // chain moves on without uploading it.
                        sendJsMessage("javascript:nativeCore.uploadFail(" + index + ")");
                        compressAndUpload(index + 1);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    sendJsMessage("javascript:nativeCore.uploadFail(" + index + ")");
                    compressAndUpload(index + 1);
                    return;

                }

            }
        }).start();

    }

    /**
     * Sets the file entry on the shared params, then posts from the UI thread. The OkGo callbacks
     * report the result and chain on to the next index.
     */
    private void uploadFile(final int index, File file) {
        AppLogger.log("CompressAndUpload", "CompressAndUpload startUpload uploadFile==null?" + (file == null));
        params.put("file", file);
        ((Activity) context).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                OkGo.post(url).tag(context).params(params).execute(new StringCallback() {

                    @Override
                    public void onSuccess(Response<String> response) {
                        String json = response.body();
                        AppLogger.log("上传结果onSuccess", json);
                        // The response body is placed into the script call without quotes, so the
                        // page receives it as a JavaScript literal.
                        sendJsMessage("javascript:nativeCore.uploadResponse(" + index + ", " + json + ")");

                        compressAndUpload(index + 1);
                    }

                    @Override
                    public void onError(Response<String> response) {
                        sendJsMessage("javascript:nativeCore.uploadFail(" + index + ")");

                        compressAndUpload(index + 1);
                    }
                });
            }
        });

    }

    /**
     * Queues the script string as the message object. How it is run is decided by whoever owns the
     * handler.
     */
    private void sendJsMessage(String msg) {
        Message m = new Message();
        m.what = 6; // 调用前端js函数
        m.obj = msg;
        handler.sendMessage(m);
    }

    public void start() {
        compressAndUpload(0);
    }
}
