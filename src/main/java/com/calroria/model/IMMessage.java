/*
 * Wraps a Hyphenate EMMessage and translates between its SDK enums and the nested IM enums defined
 * here. This lets the rest of the code build, inspect and annotate messages without touching SDK
 * enum types. Static factories create outgoing messages of each kind. Setters and getters pass
 * attributes, status, chat type and flags through to the wrapped message, which getMessage exposes
 * for direct SDK calls. Enum getters return null when the SDK value has no counterpart, and the
 * JSON attribute getters fall back to empty containers when the SDK throws. A UserInfo can be
 * attached separately and lives only in this wrapper.
 */
package com.calroria.model;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.exceptions.HyphenateException;
import com.calroria.callback.MessageStatusCallback;

import org.json.JSONArray;
import org.json.JSONObject;

public class IMMessage {
    private EMMessage message;
    /**
     * This is never written into the SDK message. A wrapper created afresh for the same message,
     * as IMConversation does on each fetch, starts with null.
     */
    private UserInfo userInfo;

    public IMMessage(EMMessage message) {
        this.message = message;
    }

    /**
     * Each static factory builds an outgoing SDK message for the given recipient and wraps it.
     * Chat type, status and attributes can then be set through the setters.
     */
    public static IMMessage createLocationMessage(double latitude, double longitude, String locationAddress, String toAddress) {
        EMMessage emMessage = EMMessage.createLocationSendMessage(latitude, longitude, locationAddress, toAddress);
        return new IMMessage(emMessage);
    }

    public static IMMessage createVoiceMessage(String filePath, int length, String to) {
        EMMessage message = EMMessage.createVoiceSendMessage(filePath, length, to);
        return new IMMessage(message);
    }

    public static IMMessage createTextMessage(String content, String to) {
        EMMessage emMessage = EMMessage.createTxtSendMessage(content, to);
        return new IMMessage(emMessage);
    }

    public static IMMessage createImageMessage(String imagePath, boolean isOriginal, String toAddress) {
        EMMessage emMessage = EMMessage.createImageSendMessage(imagePath, isOriginal, toAddress);
        return new IMMessage(emMessage);
    }

    public EMMessage getMessage() {
        return message;
    }

    /**
     * If the SDK throws HyphenateException, the stack trace is printed and an empty JSONArray is
     * returned. Callers therefore cannot tell a failed lookup from a stored empty array.
     */
    public JSONArray getJsonArrayAttribute(String key) {
        try {
            return message.getJSONArrayAttribute(key);
        } catch (HyphenateException e) {
            e.printStackTrace();
        }
        return new JSONArray();
    }

    /**
     * Hands the callback to the SDK message. The method is synchronized on this wrapper, which
     * serializes only calls made through the same wrapper instance.
     */
    public synchronized void setMessageStatusCallback(final MessageStatusCallback statusCallBack) {
        message.setMessageStatusCallback(statusCallBack);
    }

    /**
     * Maps the three IM chat types to the SDK types of the same name. A null argument leaves the
     * message's chat type unchanged.
     */
    public void setChatType(IMChatType enumType) {
        if (enumType == IMChatType.Chat) {
            message.setChatType(EMMessage.ChatType.Chat);
        } else if (enumType == IMChatType.GroupChat) {
            message.setChatType(EMMessage.ChatType.GroupChat);
        } else if (enumType == IMChatType.ChatRoom) {
            message.setChatType(EMMessage.ChatType.ChatRoom);
        }
    }

    /**
     * Maps each status by name in the same way; null changes nothing.
     */
    public void setStatus(IMStatus status) {
        if (status == IMStatus.SUCCESS) {
            message.setStatus(EMMessage.Status.SUCCESS);
        } else if (status == IMStatus.FAIL) {
            message.setStatus(EMMessage.Status.FAIL);
        } else if (status == IMStatus.INPROGRESS) {
            message.setStatus(EMMessage.Status.INPROGRESS);
        } else if (status == IMStatus.CREATE) {
            message.setStatus(EMMessage.Status.CREATE);
        }
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public void setJsonAttribute(String key, JSONObject o) {
        message.setAttribute(key, o);
    }

    public void setBooleanAttribute(String key, boolean b) {
        message.setAttribute(key, b);
    }

    public void setListened(boolean b) {
        message.setListened(b);
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    /**
     * Mirrors getJsonArrayAttribute: on an SDK exception it prints the trace and returns an empty
     * JSONObject.
     */
    public JSONObject getJsonObjectAttribute(String key) {
        try {
            return message.getJSONObjectAttribute(key);
        } catch (HyphenateException e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    public void setStringAttribute(String key, String value) {
        message.setAttribute(key, value);
    }

    /**
     * Unlike the JSON getters, the boolean and string getters rely on the caller's default value
     * instead of a try/catch.
     */
    public boolean getBooleanAttribute(String key, boolean defaultValue) {
        return message.getBooleanAttribute(key, defaultValue);
    }

    public String getTo() {
        return message.getTo();
    }

    public String getStringAttribute(String key, String defaultValue) {
        return message.getStringAttribute(key, defaultValue);
    }

    public String getFrom() {
        return message.getFrom();
    }

    public String getMsgId() {
        return message.getMsgId();
    }

    /**
     * Translates the SDK status by name. A status outside these four leaves the result null.
     */
    public IMStatus getStatus() {
        IMStatus status = null;
        switch (message.status()) {
            case SUCCESS:
                status = IMStatus.SUCCESS;
                break;
            case FAIL:
                status = IMStatus.FAIL;
                break;
            case INPROGRESS:
                status = IMStatus.INPROGRESS;
                break;
            case CREATE:
                status = IMStatus.CREATE;
                break;
        }
        return status;
    }

    public boolean isAcked() {
        return message.isAcked();
    }

    public boolean isListened() {
        return message.isListened();
    }

    public boolean isDelivered() {
        return message.isDelivered();
    }

    public int getProgress() {
        return message.progress();
    }

    public long getMsgTime() {
        return message.getMsgTime();
    }

    /**
     * Builds a new IMMessageBody around the SDK body on every call.
     */
    public IMMessageBody getBody() {
        return new IMMessageBody(message.getBody());
    }

    /**
     * Any chat type other than Chat, GroupChat and ChatRoom leaves the result null.
     */
    public IMChatType getChatType() {
        IMChatType chatType = null;
        switch (message.getChatType()) {
            case Chat:
                chatType = IMChatType.Chat;
                break;
            case GroupChat:
                chatType = IMChatType.GroupChat;
                break;
            case ChatRoom:
                chatType = IMChatType.ChatRoom;
                break;
        }
        return chatType;
    }

    /**
     * Maps SEND and RECEIVE by name; any other direction gives null.
     */
    public IMDirect getDirect() {
        IMDirect imDirect = null;
        switch (message.direct()) {
            case SEND:
                imDirect = IMDirect.SEND;
                break;
            case RECEIVE:
                imDirect = IMDirect.RECEIVE;
                break;
        }
        return imDirect;
    }

    /**
     * Maps the seven SDK message types by name; any other type gives null.
     */
    public IMType getType() {
        IMType type = null;
        switch (message.getType()) {
            case TXT:
                type = IMType.TXT;
                break;
            case IMAGE:
                type = IMType.IMAGE;
                break;
            case VIDEO:
                type = IMType.VIDEO;
                break;
            case LOCATION:
                type = IMType.LOCATION;
                break;
            case VOICE:
                type = IMType.VOICE;
                break;
            case FILE:
                type = IMType.FILE;
                break;
            case CMD:
                type = IMType.CMD;
                break;
        }
        return type;
    }

    public enum IMChatType {
        Chat, GroupChat, ChatRoom
    }

    public enum IMType {
        TXT, IMAGE, VIDEO, LOCATION, VOICE, FILE, CMD
    }

    public enum IMStatus {
        SUCCESS, FAIL, INPROGRESS, CREATE
    }

    public enum IMDirect {
        SEND, RECEIVE
    }
}
