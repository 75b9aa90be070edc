/*
 * Wraps a Hyphenate voice message body. It passes through the local file path and length and
 * converts the download status into the shared IMFileMessageBody.IMDownloadStatus enum.
 */
package com.calroria.model;

import com.hyphenate.chat.EMVoiceMessageBody;

public class IMVoiceMessageBody {
    private EMVoiceMessageBody body;

    public IMVoiceMessageBody(EMVoiceMessageBody body) {
        this.body = body;
    }

    public String getLocalUrl() {
        return body.getLocalUrl();
    }

    public int getLength() {
        return body.getLength();
    }

    /**
     * Uses the same one-to-one mapping as the image thumbnail status. Any SDK state other than the
     * four listed returns null.
     */
    public IMFileMessageBody.IMDownloadStatus getDownloadStatus() {
        switch (body.downloadStatus()) {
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
}
