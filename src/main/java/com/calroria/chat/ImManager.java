package com.calroria.chat;

import android.content.Context;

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
import com.sdk.SdkInitializer;

import java.util.List;
import java.util.Map;

/**
 * Wraps the chat SDK behind the app's model types. Methods declaring HyphenateException pass
 * server failures to the caller; the rest must handle failures themselves.
 */
public interface ImManager {
  GroupInfo createGroup2(String groupName, String groupDesc, String[] allMembers, String reason,
      IMGroupOptions option) throws HyphenateException;

  /**
   * Appends one page of public groups to result and returns the cursor for the next page. The
   * group search passes null to get the first page.
   */
  String loadPublicGroups(int pageSize, String cursor, List<IMGroupInfo> result);

  /**
   * The application runs its UI setup from initCallback.
   */
  void initLibrary(Context context, SdkInitializer.InitCallback initCallback);

  void addChatRoomListener(ChatRoomChangeAdapter chatRoomChangeAdapter);

  void addConnectionListener2(ConnectionListener connectionListener);

  void setContactListener2(ContactListener contactListener);

  void addGroupChangeListener2(GroupChangeListener groupChangeListener);

  void addMessageListener2(MessageListener messageListener);

  void markVoiceListened(IMMessage message);

  void joinChatRoom2(String roomId, ChatRoomCallback callback);

  void ackMessageRead2(String from, String contextId);

  void login2(String username, String password, LoginCallback callback);

  void declineApplication2(String groupId, String applicant, String reason)
      throws HyphenateException;

  void addUsersToGroup2(String groupId, String[] members) throws HyphenateException;

  IMConversation getConversation2(String id, IMConversation.IMConversationType conversationType,
      boolean createIfNeed);

  /**
   * Returns whether a previous login exists and is connected; local groups and conversations are
   * loaded only when it returns true.
   */
  boolean restoreSession();

  boolean deleteConversation2(String convId, boolean isDeleteMessages);

  GroupInfo getGroup2(String id);

  String getCurrentUser2();

  void removeChatRoomListener2(ChatRoomChangeAdapter chatRoomChangeAdapter);

  void removeConnectionListener2(ConnectionListener connectionListener);

  void removeGroupChangeListener2(GroupChangeListener groupListener);

  void removeMessageListener2(MessageListener messageListener);

  void downloadAttachment2(IMMessage message);

  void changeGroupName2(String groupId, String groupName) throws HyphenateException;

  void inviteUsers(String groupId, String[] allInvites) throws HyphenateException;

  IMMessage getMessage2(String msgId);

  IMChatRoom getChatRoom2(String targetId);

  Map<String, IMConversation> getAllConversations2();

  void sendMessage2(IMMessage msg);

  void changeGroupDescription2(String groupId, String description) throws HyphenateException;

  /**
   * Reads joined groups from the server, unlike getAllGroups2.
   */
  List<GroupInfo> getJoinedGroups();

  void downloadThumbnail2(IMMessage message);

  void leaveChatRoom2(String targetId);

  void addContact2(String username, String reason) throws HyphenateException;

  List<GroupInfo> getAllGroups2();

  /**
   * Takes a Context so the fetched contacts can also be stored locally.
   */
  List<String> fetchContacts(Context context);

  void deleteContact2(String username);

  void applyJoinToGroup2(String groupId, String reason) throws HyphenateException;

  /**
   * Queries the server, unlike getBlackListUsernames2, which declares no exception.
   */
  List<String> getBlackList();

  void acceptInvitation2(String username) throws HyphenateException;

  /**
   * Applicant comes first here, while declineApplication2 takes the group id first.
   */
  void acceptApplication2(String applicant, String groupId) throws HyphenateException;

  GroupInfo addGroupAdmin2(String groupId, String admin) throws HyphenateException;

  List<String> getBlackListUsernames2();

  void declineInvitation2(String username) throws HyphenateException;

  /**
   * Reads the group from the server, unlike getGroup2.
   */
  GroupInfo fetchGroup(String groupId) throws HyphenateException;

  GroupInfo removeGroupAdmin2(String groupId, String admin) throws HyphenateException;

  /**
   * Returns every member, across all pages.
   */
  List<String> fetchGroupMembers2(String groupId) throws HyphenateException;

  void removeGroupMember(String groupId, String username) throws HyphenateException;

  GroupInfo changeGroupOwner(String groupId, String username) throws HyphenateException;

  void joinGroup2(String id) throws HyphenateException;

  void leaveGroup2(String id) throws HyphenateException;

  void destroyGroup2(String id) throws HyphenateException;

  void addToBlackList(String username) throws HyphenateException;

  void removeFromBlackList(String username);
}
