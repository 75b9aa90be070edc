package com.calroria.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.calroria.model.FriendInvite;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The friend and group notices, oldest first, kept as JSON in a StringFileStore file and loaded
 * once per process.
 */
public class InviteManager {
    private static final String KEY = "friend_invites";
    private static InviteManager instance;
    private List<FriendInvite> messages;

    public static synchronized InviteManager getInstance() {
        if (instance == null) {
            instance = new InviteManager();
        }
        return instance;
    }

    public synchronized List<FriendInvite> getMessages(Context context) {
        if (messages == null) {
            messages = new ArrayList<FriendInvite>();
            String text = StringFileStore.getInstance().readString(context, KEY);
            try {
                JSONArray array = new JSONArray(text == null ? "[]" : text);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    FriendInvite invite = new FriendInvite();
                    invite.avatar = o.optString("avatar", null);
                    invite.name = o.optString("name", null);
                    invite.reason = o.optString("reason", null);
                    invite.from = o.optString("from", null);
                    invite.operatorName = o.optString("operatorName", null);
                    invite.groupId = o.optString("groupId", null);
                    invite.time = o.optLong("time");
                    invite.status = o.optInt("status");
                    invite.read = o.optBoolean("read");
                    messages.add(invite);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return messages;
    }

    public synchronized void saveMessages(Context context) {
        JSONArray array = new JSONArray();
        try {
            for (FriendInvite invite : getMessages(context)) {
                array.put(new JSONObject().put("avatar", invite.avatar).put("name", invite.name)
                        .put("reason", invite.reason).put("from", invite.from)
                        .put("operatorName", invite.operatorName).put("groupId", invite.groupId)
                        .put("time", invite.time).put("status", invite.status).put("read", invite.read));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringFileStore.getInstance().writeString(context, KEY, array.toString());
    }

    /** The latest notice from this user, or null. */
    public synchronized FriendInvite getMessage(Context context, String from) {
        List<FriendInvite> list = getMessages(context);
        for (int i = list.size() - 1; i >= 0; i--) {
            if (from.equals(list.get(i).from)) {
                return list.get(i);
            }
        }
        return null;
    }

    /** Stores a new notice and tells the screens. */
    public void addMessage(Context context, FriendInvite invite, String action) {
        synchronized (this) {
            getMessages(context).add(invite);
            saveMessages(context);
        }
        sendBroadcast(context, invite, action);
    }

    /** Sends action with the notice's status as "action" and its group id (else its user) as "id". */
    public void sendBroadcast(Context context, FriendInvite invite, String action) {
        Intent intent = new Intent(action);
        intent.putExtra("action", invite.status);
        intent.putExtra("id", invite.groupId != null ? invite.groupId : invite.from);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
