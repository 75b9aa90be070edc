package com.solvelio.b;

public class UploadItem {
    public String path;
    public String name;
    public String url;
    public String mimeType;
    public String fileKey;
    public String extra;
    public String bucketId;

    public boolean uploaded = false;
}
