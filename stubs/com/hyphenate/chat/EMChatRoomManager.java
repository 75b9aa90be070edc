package com.hyphenate.chat;

import com.hyphenate.EMChatRoomChangeListener;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.exceptions.HyphenateException;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the chat SDK (not the real SDK, see EMClient): chat rooms the user enters and leaves. */
public class EMChatRoomManager {
    private final EMClient client;
    private final Map<String, EMChatRoom> rooms = new ConcurrentHashMap<>();
    private final List<EMChatRoomChangeListener> listeners = new CopyOnWriteArrayList<>();

    EMChatRoomManager(EMClient client) {
        this.client = client;
    }

    public void addChatRoomChangeListener(EMChatRoomChangeListener listener) {
        listeners.add(listener);
    }

    public void removeChatRoomListener(EMChatRoomChangeListener listener) {
        listeners.remove(listener);
    }

    /** Enters the room on a worker thread and hands it to the callback. */
    public void joinChatRoom(final String roomId, final EMValueCallBack<EMChatRoom> callback) {
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    JSONObject json = client.call("POST", "/rooms/" + roomId + "/join", null);
                    EMChatRoom room = new EMChatRoom(json.optString("id"), json.optString("name"));
                    rooms.put(roomId, room);
                    callback.onSuccess(room);
                } catch (HyphenateException e) {
                    callback.onError(e.getErrorCode(), e.getMessage());
                }
            }
        }).start();
    }

    /** A room the user is in, or null. */
    public EMChatRoom getChatRoom(String roomId) {
        return rooms.get(roomId);
    }

    /** Leaves the room on a worker thread. */
    public void leaveChatRoom(final String roomId) {
        rooms.remove(roomId);
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    client.call("POST", "/rooms/" + roomId + "/leave", null);
                } catch (HyphenateException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Only member joins and exits reach the listeners, and every kind other than room_join is
     * reported as an exit, whereas the chat SDK's room listener also hears of other events, such
     * as a room being destroyed.
     */
    void onEvent(String kind, JSONObject e) {
        for (EMChatRoomChangeListener l : listeners) {
            if (kind.equals("room_join")) {
                l.onMemberJoined(e.optString("room"), e.optString("user"));
            } else {
                l.onMemberExited(e.optString("room"), e.optString("name"), e.optString("user"));
            }
        }
    }
}
