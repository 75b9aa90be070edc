package com.alibaba.sdk.android.vod.upload.model;

import android.net.Uri;

/**
 * Stand-in for the Aliyun VOD upload SDK's file entry (not the real SDK): a file to upload, where it goes (the
 * upload address http://endpoint/bucket/object) and how far it got.
 */
public class UploadFileInfo {
    public enum Status { INIT, UPLOADING, SUCCESS, FAILURE }

    private final String filePath;
    private final VodInfo vodInfo;
    private volatile Status status = Status.INIT;
    private String auth;
    private Uri address;

    public UploadFileInfo(String filePath, VodInfo vodInfo) {
        this.filePath = filePath;
        this.vodInfo = vodInfo;
    }

    public void setAuthAndAddress(String auth, Uri address) {
        this.auth = auth;
        this.address = address;
    }

    public String getFilePath() { return filePath; }
    public Status getStatus() { return status; }
    public void setStatus(Status status) { this.status = status; }
    public String getAuth() { return auth; }
    public String getUrl() { return address == null ? null : address.toString(); }

    public String getEndpoint() {
        return address == null ? null : address.getScheme() + "://" + address.getEncodedAuthority();
    }

    public String getBucket() {
        return address == null || address.getPathSegments().isEmpty() ? null : address.getPathSegments().get(0);
    }

    public String getObject() {
        String bucket = getBucket();
        return bucket == null ? null : address.getEncodedPath().substring(bucket.length() + 2);
    }
}
