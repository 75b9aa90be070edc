/*
 * Defines the IM operations the app calls, hiding the SDK behind app model types; HyphenateManager
 * is the implementation, obtained through ImManagerHolder. In that implementation, methods
 * declaring HyphenateException pass SDK failures to the caller. Most methods that declare none
 * either absorb failures and return a fallback, or just forward to the SDK.
 */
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

public interface ImManager {
  GroupInfo createGroup(String groupName, String groupDesc, String[] allMembers, String reason,
      IMGroupOptions option) throws HyphenateException;

  /**
   * Appends one page of public groups to result and returns the cursor for the next page, with
   * null for the first. On failure it appends nothing and returns the cursor it was given.
   */
  String loadPublicGroups(int pageSize, String cursor, List<IMGroupInfo> result);

  /**
   * The app runs the rest of its setup inside initCallback, so that setup waits for the SDK.
   */
  void initLibrary(Context context, SdkInitializer.InitCallback initCallback);

  void addChatRoomListener(ChatRoomChangeAdapter chatRoomChangeAdapter);

  void addConnectionListener(ConnectionListener connectionListener);

  void setContactListener(ContactListener contactListener);

  void addGroupChangeListener(GroupChangeListener groupChangeListener);

  void addMessageListener(MessageListener messageListener);

  void markVoiceListened(IMMessage message);

  void joinChatRoom(String roomId, ChatRoomCallback callback);

  /**
   * Failures are not reported to the caller.
   */
  void ackMessageRead(String from, String msgId);

  void login(String username, String password, LoginCallback callback);

  void declineApplication(String groupId, String applicant, String reason)
      throws HyphenateException;

  void addUsersToGroup(String groupId, String[] members) throws HyphenateException;

  /**
   * With createIfNeed false, the SDK decides what is returned for an unknown id.
   */
  IMConversation getConversation(String id, IMConversation.IMConversationType conversationType,
      boolean createIfNeed);

  /**
   * Returns true only when a session exists and the client is connected, after groups and
   * conversations have been loaded.
   */
  boolean restoreSession();

  /**
   * Whether a session is kept (from this run or an earlier one).
   */
  boolean isLoggedIn();

  boolean deleteConversation(String convId, boolean isDeleteMessages);

  /**
   * The group from the local store, or from the server (getGroupFromServer) when the user is not in
   * it, so a group the server no longer has throws.
   */
  GroupInfo getGroup(String id) throws HyphenateException;

  String getCurrentUsername();

  void removeChatRoomListener(ChatRoomChangeAdapter chatRoomChangeAdapter);

  void removeConnectionListener(ConnectionListener connectionListener);

  void removeGroupChangeListener(GroupChangeListener groupListener);

  void removeMessageListener(MessageListener messageListener);

  void downloadAttachment(IMMessage message);

  void changeGroupName(String groupId, String groupName) throws HyphenateException;

  void inviteUsers(String groupId, String[] allInvites) throws HyphenateException;

  IMMessage getMessage(String msgId);

  IMChatRoom getChatRoom(String targetId);

  Map<String, IMConversation> getConversations();

  void sendMessage(IMMessage msg);

  void changeGroupDescription(String groupId, String description) throws HyphenateException;

  /**
   * Reads joined groups from the server, unlike getGroups.
   */
  List<GroupInfo> syncGroups();

  void downloadThumbnail(IMMessage message);

  void leaveChatRoom(String targetId);

  void addFriend(String username) throws HyphenateException;

  /**
   * Returns the locally known groups only; syncGroups is the server-backed list.
   */
  List<GroupInfo> getGroups();

  /**
   * Also saves the fetched names through ContactStore, which is why it takes a Context. It returns
   * an empty list on failure.
   */
  List<String> getFriendNames(Context context);

  /**
   * Failures are not reported to the caller.
   */
  void deleteContact(String username);

  void applyToJoin(String groupId, String reason) throws HyphenateException;

  /**
   * Queries the server, unlike getBlackListUsernames, which declares no exception.
   */
  List<String> getBlacklistNames();

  void acceptInvitation(String username) throws HyphenateException;

  /**
   * Applicant comes first here, while declineApplication takes the group id first.
   */
  void acceptApplication(String applicant, String groupId) throws HyphenateException;

  GroupInfo addGroupAdmin(String groupId, String admin) throws HyphenateException;

  /**
   * Returns the locally held blacklist.
   */
  List<String> getBlackListUsernames();

  void declineInvitation(String username) throws HyphenateException;

  /**
   * Reads the group from the server, unlike getGroup.
   */
  GroupInfo getGroupFromServer(String groupId) throws HyphenateException;

  GroupInfo removeGroupAdmin(String groupId, String admin) throws HyphenateException;

  /**
   * Returns all members, collected in pages of 100 until a page is not full.
   */
  List<String> fetchGroupMembers(String groupId) throws HyphenateException;

  void removeUserFromGroup(String groupId, String username) throws HyphenateException;

  GroupInfo changeOwner(String groupId, String username) throws HyphenateException;

  void joinGroup(String id) throws HyphenateException;

  void leaveGroup(String id) throws HyphenateException;

  void destroyGroup(String id) throws HyphenateException;

  void addToBlackList(String username) throws HyphenateException;

  /**
   * Failures are not reported to the caller.
   */
  void removeFromBlackList(String username);
}
