package com.hyphenate.chat;

import com.hyphenate.EMGroupChangeListener;
import com.hyphenate.exceptions.HyphenateException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the chat SDK (not the real SDK, see EMClient): groups on the server, and the joined ones kept in the
 *  user's local store. */
public class EMGroupManager {
    private final EMClient client;
    private final Map<String, EMGroup> groups = new LinkedHashMap<>();
    private final List<EMGroupChangeListener> listeners = new CopyOnWriteArrayList<>();

    EMGroupManager(EMClient client) {
        this.client = client;
    }

    /**
     * The reason is ignored here, unlike the SDK, which sends it to the invited members.
     */
    public EMGroup createGroup(String name, String desc, String[] members, String reason, EMGroupOptions options)
            throws HyphenateException {
        EMGroupOptions.EMGroupStyle style = options.style;
        return keep(call("POST", "/groups", body("name", name, "desc", desc, "members", new JSONArray(Arrays.asList(members)),
                "public", style.name().startsWith("Public"),
                "approval", style == EMGroupOptions.EMGroupStyle.PublicJoinNeedApproval,
                "allowInvites", style == EMGroupOptions.EMGroupStyle.PrivateMemberCanInvite)));
    }

    /** A page of public groups; a null or empty cursor is the first page, and past the end a page is empty. */
    public EMCursorResult<EMGroupInfo> getPublicGroupsFromServer(int pageSize, String cursor) throws HyphenateException {
        JSONObject page = call("GET", "/groups?limit=" + pageSize + "&cursor=" + (cursor == null ? "" : cursor), null);
        List<EMGroupInfo> data = new ArrayList<>();
        JSONArray array = page.optJSONArray("data");
        for (int i = 0; i < array.length(); i++) {
            JSONObject g = array.optJSONObject(i);
            data.add(new EMGroupInfo(g.optString("id"), g.optString("name")));
        }
        return new EMCursorResult<>(data, page.optString("cursor"));
    }

    public void addGroupChangeListener(EMGroupChangeListener listener) {
        listeners.add(listener);
    }

    public void removeGroupChangeListener(EMGroupChangeListener listener) {
        listeners.remove(listener);
    }

    public void declineApplication(String groupId, String username, String reason) throws HyphenateException {
        call("POST", path(groupId, "applications", username) + "/decline", body("reason", reason));
    }

    public void acceptApplication(String username, String groupId) throws HyphenateException {
        keep(call("POST", path(groupId, "applications", username) + "/accept", null));
    }

    public void addUsersToGroup(String groupId, String[] members) throws HyphenateException {
        keep(call("POST", path(groupId, "members"), body("users", new JSONArray(Arrays.asList(members)))));
    }

    /**
     * The reason is ignored here, unlike the SDK, which sends it with the invitation.
     */
    public void inviteUser(String groupId, String[] users, String reason) throws HyphenateException {
        addUsersToGroup(groupId, users);
    }

    public void loadAllGroups() {
        client.load();
    }

    public synchronized EMGroup getGroup(String groupId) {
        return groups.get(groupId);
    }

    public synchronized List<EMGroup> getAllGroups() {
        return new ArrayList<>(groups.values());
    }

    public EMGroup getGroupFromServer(String groupId) throws HyphenateException {
        return keep(call("GET", path(groupId), null));
    }

    public List<EMGroup> getJoinedGroupsFromServer() throws HyphenateException {
        JSONArray array = call("GET", "/groups?joined=1", null).optJSONArray("data");
        synchronized (this) {
            groups.clear();
            for (int i = 0; i < array.length(); i++) {
                EMGroup g = new EMGroup(array.optJSONObject(i));
                groups.put(g.getGroupId(), g);
            }
        }
        client.save();
        return getAllGroups();
    }

    public void changeGroupName(String groupId, String name) throws HyphenateException {
        keep(call("PUT", path(groupId), body("name", name)));
    }

    public void changeGroupDescription(String groupId, String description) throws HyphenateException {
        keep(call("PUT", path(groupId), body("desc", description)));
    }

    public void applyJoinToGroup(String groupId, String reason) throws HyphenateException {
        call("POST", path(groupId, "apply"), body("reason", reason));
    }

    public EMGroup addGroupAdmin(String groupId, String admin) throws HyphenateException {
        return keep(call("POST", path(groupId, "admins", admin), null));
    }

    public EMGroup removeGroupAdmin(String groupId, String admin) throws HyphenateException {
        return keep(call("DELETE", path(groupId, "admins", admin), null));
    }

    public EMGroup changeOwner(String groupId, String newOwner) throws HyphenateException {
        return keep(call("PUT", path(groupId, "owner"), body("owner", newOwner)));
    }

    /** A page of members; an empty cursor is the first page, and past the end a page is empty. */
    public EMCursorResult<String> fetchGroupMembers(String groupId, String cursor, int pageSize)
            throws HyphenateException {
        JSONObject page = call("GET", path(groupId, "members") + "?limit=" + pageSize + "&cursor="
                + (cursor == null ? "" : cursor), null);
        List<String> data = new ArrayList<>();
        for (int i = 0; i < page.optJSONArray("data").length(); i++) {
            data.add(page.optJSONArray("data").optString(i));
        }
        return new EMCursorResult<>(data, page.optString("cursor"));
    }

    public void removeUserFromGroup(String groupId, String username) throws HyphenateException {
        keep(call("DELETE", path(groupId, "members", username), null));
    }

    public void joinGroup(String groupId) throws HyphenateException {
        keep(call("POST", path(groupId, "join"), null));
    }

    public void leaveGroup(String groupId) throws HyphenateException {
        call("POST", path(groupId, "leave"), null);
        forget(groupId);
    }

    public void destroyGroup(String groupId) throws HyphenateException {
        call("DELETE", path(groupId), null);
        forget(groupId);
    }

    private JSONObject call(String method, String path, JSONObject body) throws HyphenateException {
        return client.call(method, path, body);
    }

    private static String path(String groupId, String... parts) throws HyphenateException {
        try {
            StringBuilder path = new StringBuilder("/groups/").append(URLEncoder.encode(groupId, "UTF-8"));
            for (String part : parts) {
                path.append('/').append(URLEncoder.encode(part, "UTF-8"));
            }
            return path.toString();
        } catch (java.io.UnsupportedEncodingException e) {
            throw new HyphenateException(2, e.toString());
        }
    }

    static JSONObject body(Object... pairs) throws HyphenateException {
        try {
            JSONObject json = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) {
                json.put((String) pairs[i], pairs[i + 1]);
            }
            return json;
        } catch (JSONException e) {
            throw new HyphenateException(205, e.toString());
        }
    }

    /** Keeps a group the user is in in the local store (and drops one the user is no longer in). */
    private EMGroup keep(JSONObject json) {
        EMGroup g = new EMGroup(json);
        synchronized (this) {
            if (g.getMembers().contains(client.getCurrentUser())) {
                groups.put(g.getGroupId(), g);
            } else {
                groups.remove(g.getGroupId());
            }
        }
        client.save();
        return g;
    }

    private void forget(String groupId) {
        synchronized (this) {
            groups.remove(groupId);
        }
        client.save();
    }

    void onEvent(String kind, JSONObject e) {
        String id = e.optString("group"), name = e.optString("name"), who = e.optString("user");
        for (EMGroupChangeListener l : listeners) {
            if (kind.equals("application")) {
                l.onApplicationReceived(id, name, who, e.optString("reason"));
            } else if (kind.equals("application_accepted")) {
                l.onApplicationAccepted(id, name, who);
            } else if (kind.equals("application_declined")) {
                l.onApplicationDeclined(id, name, who, e.optString("reason"));
            } else if (kind.equals("group_removed") && who.equals(client.getCurrentUser())) {
                l.onUserRemoved(id, name);
            } else if (kind.equals("group_destroyed")) {
                l.onGroupDestroyed(id, name);
            }
        }
        if (kind.equals("group_destroyed") || kind.equals("group_removed") && who.equals(client.getCurrentUser())) {
            forget(id);
        }
    }

    synchronized void load(JSONObject json) {
        groups.clear();
        for (Iterator<String> it = json == null ? null : json.keys(); it != null && it.hasNext(); ) {
            String id = it.next();
            groups.put(id, new EMGroup(json.optJSONObject(id)));
        }
    }

    synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (EMGroup g : groups.values()) {
            json.put(g.getGroupId(), g.json);
        }
        return json;
    }
}
