package com.hyphenate.chat;

import com.hyphenate.EMContactListener;
import com.hyphenate.exceptions.HyphenateException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the chat SDK (not the real SDK, see EMClient): friends, friend invitations and the blacklist. */
public class EMContactManager {
    private final EMClient client;
    private final List<String> blackList = new ArrayList<>();
    private volatile EMContactListener listener;

    EMContactManager(EMClient client) {
        this.client = client;
    }

    public void setContactListener(EMContactListener listener) {
        this.listener = listener;
    }

    public List<String> getAllContactsFromServer() throws HyphenateException {
        return names(client.call("GET", "/contacts", null));
    }

    /** Invites a user to be a friend; when that user has invited this one, they become friends at once. */
    public void addContact(String username, String reason) throws HyphenateException {
        client.call("POST", "/contacts/" + username, EMGroupManager.body("reason", reason));
    }

    public void deleteContact(String username) throws HyphenateException {
        client.call("DELETE", "/contacts/" + username, null);
    }

    public void acceptInvitation(String username) throws HyphenateException {
        client.call("POST", "/contacts/" + username + "/accept", null);
    }

    public void declineInvitation(String username) throws HyphenateException {
        client.call("POST", "/contacts/" + username + "/decline", null);
    }

    public List<String> getBlackListFromServer() throws HyphenateException {
        List<String> names = names(client.call("GET", "/blacklist", null));
        synchronized (blackList) {
            blackList.clear();
            blackList.addAll(names);
        }
        return names;
    }

    public List<String> getBlackListUsernames() {
        synchronized (blackList) {
            return new ArrayList<>(blackList);
        }
    }

    /** Blocks the user's messages to this one. */
    public void addUserToBlackList(String username, boolean both) throws HyphenateException {
        client.call("POST", "/blacklist/" + username, EMGroupManager.body("both", both));
        synchronized (blackList) {
            blackList.remove(username);
            blackList.add(username);
        }
    }

    public void removeUserFromBlackList(String username) throws HyphenateException {
        client.call("DELETE", "/blacklist/" + username, null);
        synchronized (blackList) {
            blackList.remove(username);
        }
    }

    private static List<String> names(JSONObject json) {
        List<String> names = new ArrayList<>();
        JSONArray array = json.optJSONArray("data");
        for (int i = 0; array != null && i < array.length(); i++) {
            names.add(array.optString(i));
        }
        return names;
    }

    void onEvent(String kind, JSONObject e) {
        EMContactListener l = listener;
        String from = e.optString("from");
        if (l == null) {
            return;
        }
        if (kind.equals("invited")) {
            l.onContactInvited(from, e.optString("reason"));
        } else if (kind.equals("contact_added")) {
            l.onContactAdded(from);
        } else if (kind.equals("contact_deleted")) {
            l.onContactDeleted(from);
        } else if (kind.equals("invitation_accepted")) {
            l.onFriendRequestAccepted(from);
        } else if (kind.equals("invitation_declined")) {
            l.onFriendRequestDeclined(from);
        }
    }
}
