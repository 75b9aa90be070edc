package com.alibaba.sdk.android.vod.upload;

import android.content.Context;
import android.net.Uri;

import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo;
import com.alibaba.sdk.android.vod.upload.model.VodInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Stand-in for the Aliyun VOD upload SDK's client (not the real SDK). start() uploads the added files one by one on
 * a worker thread: onUploadStarted lets the caller set the upload auth and address (as the stand-in server's
 * createuploadvideo gave them, stubs/server/svc_vod.py); the file is then PUT to that address with the auth in the
 * Authorization header. Region, part size, template group and storage location are kept but change nothing: the
 * stand-in service has one of each and takes a file in one piece.
 */
public class VODUploadClientImpl implements VODUploadClient {
    private final List<UploadFileInfo> files = new ArrayList<UploadFileInfo>();
    private final OkHttpClient http = new OkHttpClient();
    private VODUploadCallback callback;
    private String region;
    private boolean recordProgress;
    private long partSize;
    private String templateGroupId;
    private String storageLocation;

    public VODUploadClientImpl(Context context) {
    }

    @Override
    public void setRegion(String region) {
        this.region = region;
    }

    @Override
    public void setRecordUploadProgressEnabled(boolean enabled) {
        // Stored and never read here, while the SDK uses this to record progress so that an upload
        // can resume.
        recordProgress = enabled;
    }

    @Override
    public void init(VODUploadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void setPartSize(long partSize) {
        this.partSize = partSize;
    }

    @Override
    public void setTemplateGroupId(String templateGroupId) {
        this.templateGroupId = templateGroupId;
    }

    @Override
    public void setStorageLocation(String storageLocation) {
        this.storageLocation = storageLocation;
    }

    @Override
    public synchronized void addFile(String filePath, VodInfo vodInfo) {
        files.add(new UploadFileInfo(filePath, vodInfo));
    }

    @Override
    public void setUploadAuthAndAddress(UploadFileInfo info, String uploadAuth, String uploadAddress) {
        info.setAuthAndAddress(uploadAuth, uploadAddress == null ? null : Uri.parse(uploadAddress));
    }

    @Override
    public void start() {
        new Thread("vod-upload") {
            @Override
            public void run() {
                UploadFileInfo info;
                while ((info = next()) != null) {
                    upload(info);
                }
            }
        }.start();
    }

    private synchronized UploadFileInfo next() {
        for (UploadFileInfo info : files) {
            if (info.getStatus() == UploadFileInfo.Status.INIT) {
                info.setStatus(UploadFileInfo.Status.UPLOADING);
                return info;
            }
        }
        return null;
    }

    private void upload(UploadFileInfo info) {
        callback.onUploadStarted(info);
        File file = new File(info.getFilePath());
        String failure;
        if (info.getUrl() == null || info.getAuth() == null) {
            failure = "NoUploadAuth";
        } else if (!file.isFile()) {
            failure = "FileNotExist";
        } else {
            Request request = new Request.Builder().url(info.getUrl()).header("Authorization", info.getAuth())
                    .put(RequestBody.create(MediaType.parse("application/octet-stream"), file)).build();
            try {
                Response response = http.newCall(request).execute();
                String body = response.body().string();
                response.close();
                if (response.isSuccessful()) {
                    info.setStatus(UploadFileInfo.Status.SUCCESS);
                    // Progress is reported once, as complete, after the single PUT succeeds,
                    // whereas the SDK reports it while the upload goes on; onUploadTokenExpired,
                    // onUploadRetry and onUploadRetryResume are never called here.
                    callback.onUploadProgress(info, file.length(), file.length());
                    callback.onUploadSucceed(info);
                    return;
                }
                info.setStatus(UploadFileInfo.Status.FAILURE);
                callback.onUploadFailed(info, String.valueOf(response.code()), body);
                return;
            } catch (Exception e) {
                failure = e.toString();
            }
        }
        info.setStatus(UploadFileInfo.Status.FAILURE);
        callback.onUploadFailed(info, failure, failure);
    }
}
