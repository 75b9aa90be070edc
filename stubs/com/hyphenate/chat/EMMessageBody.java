package com.hyphenate.chat;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the chat SDK (not the real SDK, see EMClient): what a message carries. */
public abstract class EMMessageBody {
    abstract JSONObject toJson() throws JSONException;

    static EMMessageBody fromJson(EMMessage.Type type, JSONObject json) {
        json = json == null ? new JSONObject() : json;
        EMMessageBody body;
        switch (type) {
            case IMAGE:
                body = new EMImageMessageBody(null);
                break;
            case VOICE:
                body = new EMVoiceMessageBody(null, json.optInt("length"));
                break;
            case LOCATION:
                return new EMLocationMessageBody(json.optDouble("lat"), json.optDouble("lng"),
                        json.optString("address"));
            case VIDEO:
            case FILE:
                body = new EMFileMessageBody(null);
                break;
            default:
                return new EMTextMessageBody(json.optString("text"));
        }
        EMFileMessageBody file = (EMFileMessageBody) body;
        file.remoteUrl = json.optString("url", null);
        file.fileName = json.optString("filename", null);
        file.localUrl = json.optString("local", null);
        file.status = json.has("local") ? EMFileMessageBody.EMDownloadStatus.SUCCESSED
                : EMFileMessageBody.EMDownloadStatus.PENDING;
        return body;
    }
}
