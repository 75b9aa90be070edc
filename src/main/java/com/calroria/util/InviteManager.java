/*
 * Keeps the list of friend and group notices. getMessages loads the list from JSON on first use.
 * The contact and group callbacks, registered by listen, turn chat events into notices, and
 * addMessage appends each one, saves the whole list and announces it by local broadcast. All list
 * access goes through the instance lock, and the listeners use the context that listen stores.
 */
package com.calroria.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.calroria.callback.ContactListener;
import com.calroria.callback.GroupChangeListener;
import com.calroria.chat.ImManagerHolder;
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
    /**
     * This is null until the first getMessages call; after that it is the one list every caller
     * sees and changes, and it is never reloaded.
     */
    private List<FriendInvite> messages;
    /**
     * This is set by listen, and the two listeners pass it to addMessage.
     */
    private Context context;

    public static synchronized InviteManager getInstance() {
        if (instance == null) {
            instance = new InviteManager();
        }
        return instance;
    }

    public synchronized List<FriendInvite> getMessages(Context context) {
        if (messages == null) {
            messages = new ArrayList<FriendInvite>();
            // When no text is stored yet, it reads as an empty array, giving an empty list.
            String text = StringFileStore.getInstance().readString(context, KEY);
            try {
                // If parsing fails, notices read before the bad entry stay and the rest are
                // dropped; the list still counts as loaded.
                JSONArray array = new JSONArray(text == null ? "[]" : text);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    FriendInvite invite = new FriendInvite();
                    // Missing keys come back as null, which matches how saving leaves out null
                    // fields.
                    invite.avatar = o.optString("avatar", null);
                    invite.name = o.optString("name", null);
                    invite.reason = o.optString("reason", null);
                    invite.from = o.optString("from", null);
                    invite.operatorName = o.optString("operatorName", null);
                    invite.groupId = o.optString("groupId", null);
                    // Missing numbers and flags default to 0 and false.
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
            // Saving goes through getMessages, so a save before any load first reads the file
            // instead of writing an empty list.
            for (FriendInvite invite : getMessages(context)) {
                // org.json drops a key whose value is null, so unset fields are absent from the
                // file.
                array.put(new JSONObject().put("avatar", invite.avatar).put("name", invite.name)
                        .put("reason", invite.reason).put("from", invite.from)
                        .put("operatorName", invite.operatorName).put("groupId", invite.groupId)
                        .put("time", invite.time).put("status", invite.status).put("read", invite.read));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The whole file is rewritten each time; after a JSON failure it holds only the entries
        // put so far.
        StringFileStore.getInstance().writeString(context, KEY, array.toString());
    }

    /** The latest notice from this user, or null. */
    public synchronized FriendInvite getMessage(Context context, String from) {
        List<FriendInvite> list = getMessages(context);
        // The scan runs from the end because new notices are appended, so the first match is the
        // newest.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (from.equals(list.get(i).from)) {
                return list.get(i);
            }
        }
        return null;
    }

    /** Stores the notices that the chat server sends from now on (statuses 1-5 and 8, 11-14). */
    public synchronized void listen(Context context) {
        this.context = context;
        // This sets the contact listener rather than adding one, so only one is registered at a
        // time.
        ImManagerHolder.getInstance().setContactListener(contactListener);
        // added once however often the application starts in this process
        ImManagerHolder.getInstance().removeGroupChangeListener(groupListener);
        ImManagerHolder.getInstance().addGroupChangeListener(groupListener);
    }

    /**
     * Contact events map to statuses: 1 declined, 2 accepted, 3 invited, 4 deleted, 5 added.
     */
    private final ContactListener contactListener = new ContactListener() {
        @Override
        public void onContactInvited(String username, String reason) {
            addContactNotice(username, reason, 3);
        }

        @Override
        public void onContactAdded(String username) {
            addContactNotice(username, null, 5);
        }

        @Override
        public void onContactDeleted(String username) {
            addContactNotice(username, null, 4);
        }

        @Override
        public void onFriendRequestAccepted(String username) {
            addContactNotice(username, null, 2);
        }

        @Override
        public void onFriendRequestDeclined(String username) {
            addContactNotice(username, null, 1);
        }

        private void addContactNotice(String username, String reason, int status) {
            FriendInvite invite = newInvite(username, reason, status);
            // For contact notices the user name also serves as the name shown.
            invite.name = username;
            addMessage(context, invite, "action_contact_changed");
        }
    };

    /**
     * Group events map to statuses: 8 application received, 11 declined, 12 accepted, 13 user
     * removed, 14 group destroyed.
     */
    private final GroupChangeListener groupListener = new GroupChangeListener() {
        @Override
        public void onApplicationReceived(String groupId, String groupName, String applicant, String reason) {
            addGroupNotice(groupId, groupName, applicant, reason, 8);
        }

        @Override
        public void onApplicationAccepted(String groupId, String groupName, String accepter) {
            addGroupNotice(groupId, groupName, accepter, null, 12);
        }

        @Override
        public void onApplicationDeclined(String groupId, String groupName, String decliner, String reason) {
            addGroupNotice(groupId, groupName, decliner, reason, 11);
        }

        @Override
        public void onUserRemoved(String groupId, String groupName) {
            addGroupNotice(groupId, groupName, null, null, 13);
        }

        @Override
        public void onGroupDestroyed(String groupId, String groupName) {
            addGroupNotice(groupId, groupName, null, null, 14);
        }

        private void addGroupNotice(String groupId, String groupName, String from, String reason, int status) {
            FriendInvite invite = newInvite(from, reason, status);
            invite.groupId = groupId;
            // Group notices show the group name; the acting user goes to both operatorName and
            // from, and is null for removal and destruction.
            invite.name = groupName;
            invite.operatorName = from;
            addMessage(context, invite, "action_group_changed");
        }
    };

    private static FriendInvite newInvite(String from, String reason, int status) {
        FriendInvite invite = new FriendInvite();
        invite.from = from;
        invite.reason = reason;
        invite.status = status;
        // The notice is stamped with the device clock when the event arrives.
        invite.time = System.currentTimeMillis();
        return invite;
    }

    /** Stores a new notice and tells the screens. */
    public void addMessage(Context context, FriendInvite invite, String action) {
        // Appending and saving happen under one lock, so concurrent notices are stored in order
        // and no save misses one; the broadcast is sent after the lock is released.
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
        // Group notices are identified by the group and contact notices by the user, so a
        // contact-added notice for user u carries id u and action 5.
        intent.putExtra("id", invite.groupId != null ? invite.groupId : invite.from);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
