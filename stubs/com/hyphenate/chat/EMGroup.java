package com.hyphenate.chat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the chat SDK (not the real SDK, see EMClient): a group as the server last told it. */
public class EMGroup {
    final JSONObject json;

    EMGroup(JSONObject json) {
        this.json = json;
    }

    public String getGroupId() {
        return json.optString("id");
    }

    public String getGroupName() {
        return json.optString("name");
    }

    public String getDescription() {
        return json.optString("desc");
    }

    public String getOwner() {
        return json.optString("owner");
    }

    public List<String> getAdminList() {
        return list("admins");
    }

    public List<String> getMembers() {
        return list("members");
    }

    /** Joining needs an application that the owner or an admin accepts. */
    public boolean isMemberOnly() {
        return json.optBoolean("approval");
    }

    public boolean isMemberAllowToInvite() {
        return json.optBoolean("allowInvites");
    }

    private List<String> list(String key) {
        List<String> list = new ArrayList<>();
        JSONArray array = json.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }
}
