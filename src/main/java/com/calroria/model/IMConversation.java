/*
 * Wraps a Hyphenate EMConversation so callers work with IMMessage and IMConversationType instead
 * of SDK types. Each message accessor fetches SDK messages and wraps every one in a new IMMessage,
 * so repeated calls return fresh wrappers around the same SDK messages. A UserInfo can be attached
 * with setUserInfo and read back later. It is held only in this object and is not derived from the
 * conversation.
 */
package com.calroria.model;

import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;

import java.util.ArrayList;
import java.util.List;

public class IMConversation {
    public EMConversation conversation;

    public IMConversation(EMConversation conversation) {
        this.conversation = conversation;
    }

    private UserInfo mUserInfo;
    public UserInfo getUserInfo() {
        return mUserInfo;
    }

    /**
     * Pages older history from the local database, starting at startMsgId and taking up to
     * pagesize messages, and wraps each one in the order the SDK returns them.
     */
    public List<IMMessage> loadMoreMessages(String startMsgId, int pagesize) {
        List<EMMessage> msgList = conversation.loadMoreMsgFromDB(startMsgId, pagesize);
        List<IMMessage> result = new ArrayList<>();
        for (EMMessage msg : msgList) {
            result.add(new IMMessage(msg));
        }
        return result;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.mUserInfo = userInfo;
    }

    public String getConversationId() {
        return conversation.conversationId();
    }

    public int getUnreadCount() {
        return conversation.getUnreadMsgCount();
    }

    public void markAllAsRead() {
        conversation.markAllMessagesAsRead();
    }

    public List<IMMessage> getAllMessages() {
        List<EMMessage> result = conversation.getAllMessages();
        List<IMMessage> messageList = new ArrayList<>();
        for (EMMessage message : result) {
            messageList.add(new IMMessage(message));
        }
        return messageList;
    }

    public IMMessage getLastMessage() {
        EMMessage message = conversation.getLastMessage();
        return new IMMessage(message);
    }

    public int getMessageCount() {
        return conversation.getAllMsgCount();
    }

    /**
     * Maps each of the five SDK conversation types to the enum value of the same name. Any other
     * SDK type yields null, so callers must handle a null result.
     */
    public IMConversationType getType() {
        if (conversation.getType() == EMConversation.EMConversationType.Chat) {
            return IMConversationType.Chat;
        } else if (conversation.getType() == EMConversation.EMConversationType.GroupChat) {
            return IMConversationType.GroupChat;
        } else if (conversation.getType() == EMConversation.EMConversationType.ChatRoom) {
            return IMConversationType.ChatRoom;
        } else if (conversation.getType() == EMConversation.EMConversationType.DiscussionGroup) {
            return IMConversationType.DiscussionGroup;
        } else if (conversation.getType() == EMConversation.EMConversationType.HelpDesk) {
            return IMConversationType.HelpDesk;
        }
        return null;
    }

    public enum IMConversationType {
        Chat, GroupChat, ChatRoom, DiscussionGroup, HelpDesk
    }
}
