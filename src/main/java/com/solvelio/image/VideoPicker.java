/*
 * Lets the user record or choose one video, checks its duration and size, and uploads it with
 * extra form fields. Progress and outcomes go through four callbacks supplied by the caller. A
 * single shared instance holds the state between calls. start() stores the URL, params, duration
 * limit and callbacks, then launches a camera or gallery activity. The host activity must pass the
 * returned Intent to handlePickResult, which validates the video and calls uploadFile, sometimes
 * after a confirmation dialog. Every final outcome (error, cancel, success or failure) calls
 * reset(), which clears that state, so start() must run again before the next pick.
 */
package com.solvelio.image;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.logutil.AppLogger;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONObject;

public class VideoPicker {
    /**
     * Created on first use by getInstance. It holds all per-pick state, so calling start() again
     * replaces the state of any pick still in progress.
     */
    private static VideoPicker videoPicker;

    private String url;
    private RequestParams params;
    /**
     * Limit in seconds, compared with the player's duration converted to whole seconds.
     */
    private int maxDuration;
    private StartCallback startCallback;
    private ProgressCallback progressCallback;
    private ResultCallback resultCallback;
    private MessageCallback messageCallback;

    /**
     * Time of the last delivered progress report, used for throttling. reset() does not clear it,
     * so it carries over from one upload to the next.
     */
    private long lastProgressTime = 0L;

    public static synchronized VideoPicker getInstance() {
        if (videoPicker == null) {
            videoPicker = new VideoPicker();
        }
        return videoPicker;
    }

    /**
     * Turns a content Uri into a filesystem path through the DATA column. If the resolver returns
     * no cursor, the Uri's own path is used instead.
     */
    private String getVideoPath(Context act, Uri uri) {
        Cursor cursor = act.getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            return uri.getPath();
        } else {
            cursor.moveToFirst();
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            cursor.close();
            return path;
        }
    }

    /**
     * Posts the file with the stored params, using a client set to no retries and a 1500 ms
     * timeout. Each final callback reports its result and then clears the state.
     */
    private void uploadFile(final Context act, final File file) {

        try {
            AsyncHttpClient requestClient = new AsyncHttpClient();
            requestClient.setCookieStore(new PersistentCookieStore(act));
            requestClient.setMaxRetriesAndTimeout(0, 1500);

            params.put("file", file);
            requestClient.post(url, params, new AsyncHttpResponseHandler() {

                public void onCancel() {
                    messageCallback.onError("上传取消");
                    reset();
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    super.onFailure(error, content);
                    AppLogger.log("onFailure", "onFailure error=" + content);
                    messageCallback.onError("上传失败");
                    reset();
                }

                @Override
                public void onProgress(int bytesWritten, int totalSize) {
                    super.onProgress(bytesWritten, totalSize);

                    // 每秒最多通知一次进度
                    long now = new Date().getTime();
                    // A report is delivered only if more than 1000 ms have passed since the last
                    // one. With updates at 0.4 s, 0.9 s and 1.3 s after a delivered report, only
                    // the 1.3 s update gets through.
                    if ((now - lastProgressTime) > 1000) {
                        lastProgressTime = now;
                        progressCallback.onProgress(bytesWritten, totalSize);
                    }
                }

                @Override
                public void onStart() {
                    super.onStart();
                    startCallback.onStart();
                }

                @Override
                public void onSuccess(int statusCode, String responseJson) {
                    super.onSuccess(statusCode, responseJson);
                    // Passes the raw response body to the caller before clearing the state.
                    resultCallback.onSuccess(responseJson);
                    reset();
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
            messageCallback.onError("上传出错");
            reset();
        }
    }

    /**
     * Clears everything start() set. It runs after every final outcome, so a later pick cannot
     * reuse a stale URL, params or callbacks.
     */
    private void reset() {
        url = "";
        params = null;
        maxDuration = 0;
        startCallback = null;
        progressCallback = null;
        resultCallback = null;
        messageCallback = null;
    }

    /**
     * Expects the result Intent from the activity launched by start(), and start() must have run
     * first because errors are reported through messageCallback. Every early exit reports an error
     * and then resets.
     */
    public void handlePickResult(final Context act, Intent data) {
        try {
            // 获取视频失败
            if (data == null) {
                messageCallback.onError("获取视频失败");
                this.reset();
                return;
            }

            File file = new File(getVideoPath(act, data.getData()));

            // MediaPlayer is used only to read the duration. It is released on every path once
            // prepare has been attempted.
            MediaPlayer mp = new MediaPlayer();
            try {
                mp.setDataSource(file.getAbsolutePath());
                mp.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                mp.release();
                messageCallback.onError("获取视频失败");
                this.reset();
                return;
            } catch (Exception e) {
                e.printStackTrace();
                mp.release();
                messageCallback.onError("获取视频失败");
                this.reset();
                return;
            }
            // Integer division truncates the milliseconds, so 30999 ms counts as 30 s and passes a
            // 30 s limit.
            int duration = mp.getDuration() / 1000;
            mp.release();

            if (duration > maxDuration) {
                // 视频时长过长
                messageCallback.onError("视频时长总共" + duration + "秒，不能大于" + maxDuration + "秒");
                this.reset();
                return;
            }

            // 提醒可能非常慢
            long fileSize = file.length() / 1024 / 1024;
            if (fileSize > 10) {
                AlertDialog.Builder ab = new AlertDialog.Builder(act).setMessage("视频文件总共" + fileSize + "M，上传可能较慢，是否确定上传？")
                        .setPositiveButton("上传", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                uploadFile(act, file);
                            }

                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                messageCallback.onError("用户取消上传");
                                reset();
                            }
                        });
                ab.create().show();
            } else {
                uploadFile(act, file);
            }

        } catch (Exception e) {
            e.printStackTrace();
            messageCallback.onError("上传出错");
            this.reset();
        }

    }

    /**
     * @param fileType camera或album，默认为album
     * @param url      上传地址
     * @param config   扩展属性，每个key value都转成上传时的值
     */
    public void start(Context act, String fileType, String url, JSONObject config,
                      int maxDuration,
                      StartCallback sCallback,
                      ProgressCallback pCallback,
                      ResultCallback rCallback,
                      MessageCallback mCallback) {
        try {
            // 设置参数
            this.url = url;
            // A fresh params object is made for each pick. Each config value is read with
            // getString and sent as a text form field.
            params = new RequestParams();
            if (config != null) {
                Iterator<?> keys = config.keys();
                while (keys.hasNext()) {
                    String key = keys.next().toString();
                    String value = config.getString(key);
                    params.put(key, value);
                }
            }
            this.maxDuration = maxDuration;
            this.startCallback = sCallback;
            this.progressCallback = pCallback;
            this.resultCallback = rCallback;
            this.messageCallback = mCallback;

            // Any fileType other than camera, including album, opens the gallery picker.
            if (fileType.equals("camera")) {
                Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                // The recording limit is the same seconds value that handlePickResult checks
                // later.
                intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, maxDuration); // 设置视频录制的最长时间
                ((Activity) act).startActivityForResult(intent, 4665); // 打开相机
            } else {
                Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                ((Activity) act).startActivityForResult(intent, 4672); // 打开相册
            }

        } catch (Exception e) {
            e.printStackTrace();
            this.messageCallback.onError("未知错误");
            this.reset();
        }
    }

    /**
     * Receives throttled upload progress in bytes.
     */
    public interface ProgressCallback {
        void onProgress(long bytesWritten, long totalSize);
    }

    /**
     * Receives the response body after a successful upload.
     */
    public interface ResultCallback {
        void onSuccess(String resp);
    }

    /**
     * Receives a readable message for every failure, cancel or validation error.
     */
    public interface MessageCallback {
        void onError(String msg);
    }

    /**
     * Notified when the HTTP upload begins.
     */
    public interface StartCallback {
        void onStart();
    }
}
