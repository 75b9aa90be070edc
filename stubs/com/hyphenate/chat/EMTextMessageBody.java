package com.hyphenate.chat;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the chat SDK (not the real SDK, see EMClient): a text body. */
public class EMTextMessageBody extends EMMessageBody {
    private final String message;

    public EMTextMessageBody(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override JSONObject toJson() throws JSONException {
        return new JSONObject().put("text", message);
    }
}
