package com.hyphenate.chat;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the chat SDK (not the real SDK, see EMClient): a location body. */
public class EMLocationMessageBody extends EMMessageBody {
    private final double latitude, longitude;
    private final String address;

    EMLocationMessageBody(double latitude, double longitude, String address) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
    }

    @Override JSONObject toJson() throws JSONException {
        return new JSONObject().put("lat", latitude).put("lng", longitude).put("address", address);
    }
}
