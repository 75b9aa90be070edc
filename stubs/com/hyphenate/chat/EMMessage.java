package com.hyphenate.chat;

import com.hyphenate.EMCallBack;
import com.hyphenate.exceptions.HyphenateException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/** Stand-in for the chat SDK (not the real SDK, see EMClient): a message with its body, attributes and state. */
public class EMMessage {
    public enum ChatType { Chat, GroupChat, ChatRoom }

    public enum Status { SUCCESS, FAIL, INPROGRESS, CREATE }

    public enum Direct { SEND, RECEIVE }

    public enum Type { TXT, IMAGE, VIDEO, LOCATION, VOICE, FILE, CMD }

    String msgId = UUID.randomUUID().toString();
    String from;
    String to;
    long msgTime = System.currentTimeMillis();
    ChatType chatType = ChatType.Chat;
    Type type;
    Direct direct = Direct.SEND;
    Status status = Status.CREATE;
    EMMessageBody body;
    JSONObject attributes = new JSONObject();
    boolean acked, listened, delivered, unread;
    int progress;
    EMCallBack callback;

    private static EMMessage send(Type type, EMMessageBody body, String to) {
        EMMessage message = new EMMessage();
        message.type = type;
        message.body = body;
        message.to = to;
        message.from = EMClient.getInstance().getCurrentUser();
        return message;
    }

    public static EMMessage createTxtSendMessage(String content, String to) {
        return send(Type.TXT, new EMTextMessageBody(content), to);
    }

    /**
     * original is ignored here, so the file goes as given, while the SDK compresses the image when
     * original is false.
     */
    public static EMMessage createImageSendMessage(String path, boolean original, String to) {
        return send(Type.IMAGE, new EMImageMessageBody(path), to);
    }

    public static EMMessage createVoiceSendMessage(String path, int length, String to) {
        return send(Type.VOICE, new EMVoiceMessageBody(path, length), to);
    }

    public static EMMessage createLocationSendMessage(double latitude, double longitude, String address, String to) {
        return send(Type.LOCATION, new EMLocationMessageBody(latitude, longitude, address), to);
    }

    public void setAttribute(String key, String value) {
        put(key, value);
    }

    public void setAttribute(String key, boolean value) {
        put(key, value);
    }

    public void setAttribute(String key, JSONObject value) {
        put(key, value);
    }

    private void put(String key, Object value) {
        try {
            attributes.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public JSONObject getJSONObjectAttribute(String key) throws HyphenateException {
        try {
            Object value = attributes.get(key);
            return value instanceof JSONObject ? (JSONObject) value : new JSONObject(value.toString());
        } catch (JSONException e) {
            throw new HyphenateException(500, "attribute " + key + ": " + e.getMessage());
        }
    }

    public JSONArray getJSONArrayAttribute(String key) throws HyphenateException {
        try {
            Object value = attributes.get(key);
            return value instanceof JSONArray ? (JSONArray) value : new JSONArray(value.toString());
        } catch (JSONException e) {
            throw new HyphenateException(500, "attribute " + key + ": " + e.getMessage());
        }
    }

    public boolean getBooleanAttribute(String key, boolean defaultValue) {
        return attributes.optBoolean(key, defaultValue);
    }

    public String getStringAttribute(String key, String defaultValue) {
        return attributes.optString(key, defaultValue);
    }

    public void setMessageStatusCallback(EMCallBack callback) {
        this.callback = callback;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public void setListened(boolean listened) {
        this.listened = listened;
    }

    public String getTo() {
        return to;
    }

    public String getFrom() {
        return from;
    }

    public String getMsgId() {
        return msgId;
    }

    public Status status() {
        return status;
    }

    public boolean isAcked() {
        return acked;
    }

    public boolean isListened() {
        return listened;
    }

    public boolean isDelivered() {
        return delivered;
    }

    public int progress() {
        return progress;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public EMMessageBody getBody() {
        return body;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public Direct direct() {
        return direct;
    }

    public Type getType() {
        return type;
    }

    /** The conversation the message belongs to: the other user for a one-to-one chat, else the group or room. */
    String conversationId() {
        return chatType == ChatType.Chat && direct == Direct.RECEIVE ? from : to;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("id", msgId).put("from", from).put("to", to).put("time", msgTime)
                .put("chatType", chatType.name()).put("type", type.name()).put("direct", direct.name())
                .put("status", status.name()).put("attrs", attributes).put("body", body.toJson())
                .put("acked", acked).put("listened", listened).put("unread", unread);
    }

    static EMMessage fromJson(JSONObject json) throws JSONException {
        EMMessage m = new EMMessage();
        m.msgId = json.getString("id");
        m.from = json.getString("from");
        m.to = json.getString("to");
        m.msgTime = json.getLong("time");
        m.chatType = ChatType.valueOf(json.optString("chatType", "Chat"));
        m.type = Type.valueOf(json.optString("type", "TXT"));
        m.direct = Direct.valueOf(json.optString("direct", "RECEIVE"));
        m.status = Status.valueOf(json.optString("status", "SUCCESS"));
        m.attributes = json.optJSONObject("attrs") != null ? json.getJSONObject("attrs") : new JSONObject();
        m.body = EMMessageBody.fromJson(m.type, json.optJSONObject("body"));
        m.acked = json.optBoolean("acked");
        m.listened = json.optBoolean("listened");
        m.unread = json.optBoolean("unread", m.direct == Direct.RECEIVE);
        return m;
    }
}
