/*
 * Wraps a Hyphenate image message body. It exposes the local file paths and translates the SDK's
 * thumbnail download status into the shared IMFileMessageBody.IMDownloadStatus enum.
 */
package com.calroria.model;

import com.hyphenate.chat.EMImageMessageBody;

public class IMImageMessageBody {
    private EMImageMessageBody body;

    public IMImageMessageBody(EMImageMessageBody body) {
        this.body = body;
    }

    /**
     * Maps the four SDK thumbnail states one-to-one by name. A state outside these four falls
     * through the switch and returns null.
     */
    public IMFileMessageBody.IMDownloadStatus getThumbnailDownloadStatus() {
        switch (body.thumbnailDownloadStatus()) {
            case DOWNLOADING:
                return IMFileMessageBody.IMDownloadStatus.DOWNLOADING;
            case SUCCESSED:
                return IMFileMessageBody.IMDownloadStatus.SUCCESSED;
            case FAILED:
                return IMFileMessageBody.IMDownloadStatus.FAILED;
            case PENDING:
                return IMFileMessageBody.IMDownloadStatus.PENDING;
        }
        return null;
    }

    public String getThumbnailLocalPath() {
        return body.thumbnailLocalPath();
    }

    public String getLocalUrl() {
        return body.getLocalUrl();
    }
}
