package com.hyphenate.chat;

/** Stand-in for the chat SDK (not the real SDK, see EMClient): an image body; the thumbnail is the image itself. */
public class EMImageMessageBody extends EMFileMessageBody {
    EMImageMessageBody(String localUrl) {
        super(localUrl);
    }

    public EMDownloadStatus thumbnailDownloadStatus() {
        return downloadStatus();
    }

    public String thumbnailLocalPath() {
        return getLocalUrl();
    }
}
