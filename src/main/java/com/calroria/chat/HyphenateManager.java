/*
 * Implements ImManager by forwarding each call to the Hyphenate EMClient singleton's group,
 * contact, chat and chat-room managers. It wraps SDK objects in the app's model types on the way
 * out. It keeps no state of its own. Some methods catch HyphenateException, print it and return a
 * fallback such as an empty list or the unchanged cursor. The others declare the exception so the
 * caller sees SDK failures.
 */
package com.calroria.chat;

import android.content.Context;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMCursorResult;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMGroupInfo;
import com.hyphenate.exceptions.HyphenateException;
import com.calroria.callback.ChatRoomCallback;
import com.calroria.callback.ChatRoomChangeAdapter;
import com.calroria.callback.ConnectionListener;
import com.calroria.callback.ContactListener;
import com.calroria.callback.GroupChangeListener;
import com.calroria.callback.LoginCallback;
import com.calroria.callback.MessageListener;
import com.calroria.model.GroupInfo;
import com.calroria.model.IMChatRoom;
import com.calroria.model.IMConversation;
import com.calroria.model.IMGroupInfo;
import com.calroria.model.IMGroupOptions;
import com.calroria.model.IMMessage;
import com.calroria.util.ContactStore;
import com.sdk.SdkInitializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HyphenateManager implements ImManager {

  public HyphenateManager() {

  }

  /**
   * The SDK group returned by createGroup is wrapped in GroupInfo, and any SDK failure reaches the
   * caller.
   */
  @Override public GroupInfo createGroup(String groupName, String groupDesc, String[] allMembers,
      String reason, IMGroupOptions option) throws HyphenateException {
    return new GroupInfo(EMClient.getInstance()
        .groupManager()
        .createGroup(groupName, groupDesc, allMembers, reason, option));
  }

  /**
   * Appends to result without clearing it and returns the next cursor; pass null for the first
   * page. On failure it appends nothing and returns the input cursor, so a caller looping on the
   * cursor alone would request the same page again.
   */
  @Override public String loadPublicGroups(int pageSize, String cursor, List<IMGroupInfo> result) {
    try {
      EMCursorResult<EMGroupInfo> cursorResult =
          EMClient.getInstance().groupManager().getPublicGroupsFromServer(pageSize, cursor);
      for (EMGroupInfo groupInfo : cursorResult.getData()) {
        result.add(new IMGroupInfo(groupInfo));
      }
      return cursorResult.getCursor();
    } catch (HyphenateException e) {
      e.printStackTrace();
      return cursor;
    }
  }

  /**
   * The server contact list is saved through ContactStore before it is returned. On failure
   * nothing is saved and an empty list is returned.
   */
  @Override public List<String> getFriendNames(Context context) {
    try {
      List<String> contacts = EMClient.getInstance().contactManager().getAllContactsFromServer();
      ContactStore.getInstance().saveContacts(context, contacts);
      return contacts;
    } catch (HyphenateException e) {
      e.printStackTrace();
      return new ArrayList<>();
    }
  }

  /**
   * When the callback fires is decided by SdkInitializer, not here.
   */
  @Override public void initLibrary(Context context, SdkInitializer.InitCallback initCallback) {
    SdkInitializer.getInstance().init(context, initCallback);
  }

  @Override public void addChatRoomListener(ChatRoomChangeAdapter chatRoomChangeAdapter) {
    EMClient.getInstance().chatroomManager().addChatRoomChangeListener(chatRoomChangeAdapter);
  }

  @Override public void addConnectionListener(ConnectionListener connectionListener) {
    EMClient.getInstance().addConnectionListener(connectionListener);
  }

  @Override public void setContactListener(ContactListener contactListener) {
    EMClient.getInstance().contactManager().setContactListener(contactListener);
  }

  @Override public void addGroupChangeListener(GroupChangeListener groupChangeListener) {
    EMClient.getInstance().groupManager().addGroupChangeListener(groupChangeListener);
  }

  @Override public void addMessageListener(MessageListener messageListener) {
    EMClient.getInstance().chatManager().addMessageListener(messageListener);
  }

  /**
   * The wrapper is unwrapped with getMessage because the SDK works on its own message type.
   */
  @Override public void markVoiceListened(IMMessage message) {
    EMClient.getInstance().chatManager().setVoiceMessageListened(message.getMessage());
  }

  @Override public void joinChatRoom(String roomId, ChatRoomCallback callback) {
    EMClient.getInstance().chatroomManager().joinChatRoom(roomId, callback);
  }

  /**
   * A failed read receipt is only printed, so the caller cannot tell it failed.
   */
  @Override public void ackMessageRead(String from, String msgId) {
    try {
      EMClient.getInstance().chatManager().ackMessageRead(from, msgId);
    } catch (HyphenateException e) {
      e.printStackTrace();
    }
  }

  @Override public void login(String username, String password, LoginCallback callback) {
    EMClient.getInstance().login(username, password, callback);
  }

  @Override public void declineApplication(String groupId, String applicant, String reason)
      throws HyphenateException {
    EMClient.getInstance().groupManager().declineApplication(groupId, applicant, reason);
  }

  @Override public void addUsersToGroup(String groupId, String[] members)
      throws HyphenateException {
    EMClient.getInstance().groupManager().addUsersToGroup(groupId, members);
  }

  /**
   * Returns false without loading anything unless a session exists and the client is connected.
   * Otherwise it loads groups first, then conversations.
   */
  @Override public boolean restoreSession() {
    // 已登录且已连接时加载本地的群组和会话
    if (!EMClient.getInstance().isLoggedInBefore() || !EMClient.getInstance().isConnected()) {
      return false;
    }

    EMClient.getInstance().groupManager().loadAllGroups();
    EMClient.getInstance().chatManager().loadAllConversations();
    return true;
  }

  @Override public boolean isLoggedIn() {
    return EMClient.getInstance().isLoggedInBefore();
  }

  /**
   * Maps the app's conversation type to the SDK type one to one. Chat is both the starting value
   * and the fallback for any constant not listed.
   */
  @Override public IMConversation getConversation(String id,
      IMConversation.IMConversationType conversationType, boolean createIfNeed) {
    EMConversation.EMConversationType emConvType = EMConversation.EMConversationType.Chat;
    switch (conversationType) {
      case Chat:
        emConvType = EMConversation.EMConversationType.Chat;
        break;
      case GroupChat:
        emConvType = EMConversation.EMConversationType.GroupChat;
        break;
      case ChatRoom:
        emConvType = EMConversation.EMConversationType.ChatRoom;
        break;
      case DiscussionGroup:
        emConvType = EMConversation.EMConversationType.DiscussionGroup;
        break;
      case HelpDesk:
        emConvType = EMConversation.EMConversationType.HelpDesk;
        break;
      default:
        break;
    }
    return new IMConversation(
        EMClient.getInstance().chatManager().getConversation(id, emConvType, createIfNeed));
  }

  @Override public boolean deleteConversation(String convId, boolean isDeleteMessages) {
    return EMClient.getInstance().chatManager().deleteConversation(convId, isDeleteMessages);
  }

  /**
   * Tries the local group store first and falls back to the server only when the group is not
   * found locally. A server failure is thrown to the caller.
   */
  @Override public GroupInfo getGroup(String id) throws HyphenateException {
    EMGroup group = EMClient.getInstance().groupManager().getGroup(id);
    return group != null ? new GroupInfo(group) : getGroupFromServer(id);
  }

  @Override public String getCurrentUsername() {
    return EMClient.getInstance().getCurrentUser();
  }

  @Override public void removeChatRoomListener(ChatRoomChangeAdapter chatRoomChangeAdapter) {
    EMClient.getInstance().chatroomManager().removeChatRoomListener(chatRoomChangeAdapter);
  }

  @Override public void removeConnectionListener(ConnectionListener connectionListener) {
    EMClient.getInstance().removeConnectionListener(connectionListener);
  }

  @Override public void removeGroupChangeListener(GroupChangeListener groupListener) {
    EMClient.getInstance().groupManager().removeGroupChangeListener(groupListener);
  }

  @Override public void removeMessageListener(MessageListener messageListener) {
    EMClient.getInstance().chatManager().removeMessageListener(messageListener);
  }

  @Override public void downloadAttachment(IMMessage message) {
    EMClient.getInstance().chatManager().downloadAttachment(message.getMessage());
  }

  @Override public void changeGroupName(String groupId, String groupName)
      throws HyphenateException {
    EMClient.getInstance().groupManager().changeGroupName(groupId, groupName);
  }

  /**
   * The invite is sent with a null reason.
   */
  @Override public void inviteUsers(String groupId, String[] allInvites) throws HyphenateException {
    EMClient.getInstance().groupManager().inviteUser(groupId, allInvites, null);
  }

  @Override public IMMessage getMessage(String msgId) {
    return new IMMessage(EMClient.getInstance().chatManager().getMessage(msgId));
  }

  @Override public IMChatRoom getChatRoom(String targetId) {
    return new IMChatRoom(EMClient.getInstance().chatroomManager().getChatRoom(targetId));
  }

  /**
   * Copies the SDK map into a new HashMap with the same keys, so changes to the returned map do
   * not touch the SDK's map.
   */
  @Override public Map<String, IMConversation> getConversations() {
    Map<String, EMConversation> convs = EMClient.getInstance().chatManager().getAllConversations();
    Map<String, IMConversation> newConvs = new HashMap<>();
    for (Map.Entry<String, EMConversation> entry : convs.entrySet()) {
      newConvs.put(entry.getKey(), new IMConversation(entry.getValue()));
    }
    return newConvs;
  }

  @Override public void sendMessage(IMMessage msg) {
    EMClient.getInstance().chatManager().sendMessage(msg.getMessage());
  }

  @Override public void changeGroupDescription(String groupId, String description)
      throws HyphenateException {
    EMClient.getInstance().groupManager().changeGroupDescription(groupId, description);
  }

  /**
   * The exception can only come from the server call before the loop, so a failure yields an empty
   * list rather than a partial one.
   */
  @Override public List<GroupInfo> syncGroups() {
    List<GroupInfo> newGroups = new ArrayList<>();
    try {
      List<EMGroup> groups = EMClient.getInstance().groupManager().getJoinedGroupsFromServer();
      for (EMGroup group : groups) {
        newGroups.add(new GroupInfo(group));
      }
    } catch (HyphenateException e) {
      e.printStackTrace();
    }
    return newGroups;
  }

  @Override public void downloadThumbnail(IMMessage message) {
    EMClient.getInstance().chatManager().downloadThumbnail(message.getMessage());
  }

  @Override public void leaveChatRoom(String targetId) {
    EMClient.getInstance().chatroomManager().leaveChatRoom(targetId);
  }

  @Override public void addFriend(String username) throws HyphenateException {
    // The null reason sends the friend request without a reason text.
    EMClient.getInstance().contactManager().addContact(username, null);
  }

  /**
   * Reads the SDK's local group list only, with no server request.
   */
  @Override public List<GroupInfo> getGroups() {
    List<GroupInfo> newGroups = new ArrayList<>();
    List<EMGroup> emGroups = EMClient.getInstance().groupManager().getAllGroups();
    for (EMGroup group : emGroups) {
      newGroups.add(new GroupInfo(group));
    }
    return newGroups;
  }

  /**
   * A failed delete is only printed, and the caller is not told.
   */
  @Override public void deleteContact(String username) {
    try {
      EMClient.getInstance().contactManager().deleteContact(username);
    } catch (HyphenateException e) {
      e.printStackTrace();
    }
  }

  @Override public void applyToJoin(String groupId, String reason)
      throws HyphenateException {
    EMClient.getInstance().groupManager().applyJoinToGroup(groupId, reason);
  }

  /**
   * Asks the server for the blacklist and returns an empty list on failure.
   */
  @Override public List<String> getBlacklistNames() {
    try {
      return EMClient.getInstance().contactManager().getBlackListFromServer();
    } catch (HyphenateException e) {
      e.printStackTrace();
      return new ArrayList<>();
    }
  }

  @Override public void acceptInvitation(String username) throws HyphenateException {
    EMClient.getInstance().contactManager().acceptInvitation(username);
  }

  @Override public void acceptApplication(String applicant, String groupId)
      throws HyphenateException {
    EMClient.getInstance().groupManager().acceptApplication(applicant, groupId);
  }

  /**
   * Returns the group as updated by the SDK after the change, wrapped in GroupInfo.
   */
  @Override public GroupInfo addGroupAdmin(String groupId, String admin)
      throws HyphenateException {
    return new GroupInfo(EMClient.getInstance().groupManager().addGroupAdmin(groupId, admin));
  }

  /**
   * Returns the SDK's local blacklist without a server request.
   */
  @Override public List<String> getBlackListUsernames() {
    return EMClient.getInstance().contactManager().getBlackListUsernames();
  }

  @Override public void declineInvitation(String username) throws HyphenateException {
    EMClient.getInstance().contactManager().declineInvitation(username);
  }

  @Override public GroupInfo getGroupFromServer(String groupId) throws HyphenateException {
    return new GroupInfo(EMClient.getInstance().groupManager().getGroupFromServer(groupId));
  }

  @Override public GroupInfo removeGroupAdmin(String groupId, String admin)
      throws HyphenateException {
    return new GroupInfo(EMClient.getInstance().groupManager().removeGroupAdmin(groupId, admin));
  }

  /**
   * Pages through members 100 at a time, starting from an empty cursor, and stops at the first
   * page that is not full. For example, 250 members take pages of 100, 100 and 50, while exactly
   * 200 needs a third request that returns 0. If any page throws, the members already collected
   * are lost.
   */
  @Override public List<String> fetchGroupMembers(String groupId) throws HyphenateException {
    List<String> members = new ArrayList<>();
    EMCursorResult<String> result = null;
    do {
      result = EMClient.getInstance()
          .groupManager()
          .fetchGroupMembers(groupId, result != null ? result.getCursor() : "", 100);
      members.addAll(result.getData());
    } while (result.getData().size() == 100);
    return members;
  }

  @Override public void removeUserFromGroup(String groupId, String username)
      throws HyphenateException {
    EMClient.getInstance().groupManager().removeUserFromGroup(groupId, username);
  }

  /**
   * Returns the group with its new owner as given back by the SDK.
   */
  @Override public GroupInfo changeOwner(String groupId, String username)
      throws HyphenateException {
    return new GroupInfo(EMClient.getInstance().groupManager().changeOwner(groupId, username));
  }

  @Override public void joinGroup(String id) throws HyphenateException {
    EMClient.getInstance().groupManager().joinGroup(id);
  }

  @Override public void leaveGroup(String id) throws HyphenateException {
    EMClient.getInstance().groupManager().leaveGroup(id);
  }

  @Override public void destroyGroup(String id) throws HyphenateException {
    EMClient.getInstance().groupManager().destroyGroup(id);
  }

  @Override public void addToBlackList(String username) throws HyphenateException {
    EMClient.getInstance().contactManager().addUserToBlackList(username, true);
  }

  /**
   * A failure to unblock is only printed, and the caller is not told.
   */
  @Override public void removeFromBlackList(String username) {
    try {
      EMClient.getInstance().contactManager().removeUserFromBlackList(username);
    } catch (HyphenateException e) {
      e.printStackTrace();
    }
  }
}
