package com.hyphenate.chat;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/** Stand-in for the chat SDK (not the real SDK, see EMClient): a body with a file, sent through the server's
 *  /files and fetched by EMChatManager.downloadAttachment. */
public class EMFileMessageBody extends EMMessageBody {
    public enum EMDownloadStatus { DOWNLOADING, SUCCESSED, FAILED, PENDING }

    String localUrl, remoteUrl, fileName;
    EMDownloadStatus status = EMDownloadStatus.SUCCESSED;

    EMFileMessageBody(String localUrl) {
        this.localUrl = localUrl;
        this.fileName = localUrl == null ? null : new File(localUrl).getName();
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public EMDownloadStatus downloadStatus() {
        return status;
    }

    @Override JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject().put("url", remoteUrl).put("filename", fileName);
        return status == EMDownloadStatus.SUCCESSED && localUrl != null ? json.put("local", localUrl) : json;
    }
}
