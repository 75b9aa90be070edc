package com.alibaba.sdk.android.vod.upload;

import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo;
import com.alibaba.sdk.android.vod.upload.model.VodInfo;

/** Stand-in for the Aliyun VOD upload SDK's client (not the real SDK); VODUploadClientImpl does the work. */
public interface VODUploadClient {
    void setRegion(String region);

    void setRecordUploadProgressEnabled(boolean enabled);

    void init(VODUploadCallback callback);

    void setPartSize(long partSize);

    void setTemplateGroupId(String templateGroupId);

    void setStorageLocation(String storageLocation);

    void addFile(String filePath, VodInfo vodInfo);

    void start();

    void setUploadAuthAndAddress(UploadFileInfo info, String uploadAuth, String uploadAddress);
}
