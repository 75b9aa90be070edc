/*
 * Shows a contacts screen with three tabs (friends, group chats and blacklist) that share one
 * expandable list inside a pull-to-refresh layout. The selected tab drives everything: a load
 * fetches that tab's names or groups on a worker thread into a cached field. refreshList then
 * resolves user info on the UI thread and swaps the matching adapter into the list. Switching to a
 * tab whose data is already cached only redraws it, while pull-to-refresh and contact or group
 * broadcasts fetch again. init must be called before anything else, and onDestroy unregisters the
 * receiver.
 */
package com.calroria.ui.widget;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calroria.R;
import com.calroria.chat.ImManagerHolder;
import com.calroria.model.FriendInvite;
import com.calroria.model.GroupInfo;
import com.calroria.model.UserInfo;
import com.calroria.ui.IMContactChangeActivity;
import com.calroria.ui.IMContactSearchActivity;
import com.calroria.ui.widget.adapter.BlacklistAdapter;
import com.calroria.ui.widget.adapter.ContactListAdapter;
import com.calroria.ui.widget.adapter.GroupListAdapter;
import com.calroria.util.InviteManager;
import com.calroria.util.UserInfoLoader;

import java.util.ArrayList;
import java.util.List;

public class IMContactView extends LinearLayout {

  private Activity activity;
  TextView searchText;
  View searchHeader;
  ContactListAdapter friendsAdapter;
  GroupListAdapter groupsAdapter;
  BlacklistAdapter blacklistAdapter;
  ExpandableListView listView;
  SwipeRefreshLayout swipeRefresh;
  Button leftTab;
  Button centerTab;
  Button rightTab;

  /**
   * Parts of the shared header; refreshList shows, hides and relabels them per tab.
   */
  View searchLayout;
  View newMsgLayout;
  TextView unreadBadge;

  /**
   * Cached data per tab, null until that tab is first loaded; tabClickListener uses null to choose
   * between loading and redrawing.
   */
  List<String> friendNames;
  List<GroupInfo> groups;
  List<String> blacklistNames;

  private LocalBroadcastManager broadcastManager;
  private BroadcastReceiver receiver;

  public IMContactView(Context context) {
    super(context);
  }

  public IMContactView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public IMContactView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Ignores taps on the tab that is already selected. All three tabs are cleared and the tapped
   * one is set, so exactly one tab is selected for the checks below.
   */
  private View.OnClickListener tabClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (v.isSelected()) {
        return;
      }
      leftTab.setSelected(false);
      centerTab.setSelected(false);
      rightTab.setSelected(false);
      v.setSelected(true);
      // Example: the first switch to the group tab finds groups null and loads it; switching back
      // to friends finds friendNames set and only redraws.
      if ((leftTab.isSelected() && friendNames != null)
          || (centerTab.isSelected() && groups != null)
          || (rightTab.isSelected() && blacklistNames != null) ) {
        refreshList();
      } else {
        loadCurrentTab();
      }
    }
  };

  /**
   * Counts unread invites, e.g. 2 of 5 unread shows "2"; with none, the badge is hidden rather
   * than showing 0.
   */
  private void updateUnreadBadge() {
    List<FriendInvite> invites = InviteManager.getInstance().getMessages(activity);
    int count = 0;
    for (int i = 0; i< invites.size(); ++i) {
      FriendInvite invite = invites.get(i);
      if (!invite.read) {
        count++;
      }
    }

    if (count > 0) {
      unreadBadge.setVisibility(View.VISIBLE);
      unreadBadge.setText("" + count);
    } else {
      unreadBadge.setVisibility(View.GONE);
    }
  }

  /**
   * Shows the spinner and fetches friend names off the UI thread; refreshList posts back to the UI
   * thread and turns the spinner off.
   */
  private void loadFriends() {
    swipeRefresh.setRefreshing(true);

    new Thread(new Runnable() {
      @Override
      public void run() {
        friendNames = ImManagerHolder.getInstance().getFriendNames(activity);
        refreshList();
      }
    }).start();
  }

  private void loadGroups() {
    swipeRefresh.setRefreshing(true);

    new Thread(new Runnable() {
      @Override
      public void run() {
        // syncGroups runs before getGroups, so the read sees the synced state; both calls stay on
        // the worker thread.
        ImManagerHolder.getInstance().syncGroups();
        groups = ImManagerHolder.getInstance().getGroups();
        refreshList();
      }
    }).start();
  }

  /**
   * Loads only the selected tab. The blacklist has no separate method because only this path loads
   * it, while broadcasts reload friends and groups directly.
   */
  private void loadCurrentTab() {
    if (leftTab.isSelected()) {
      loadFriends();
    } else if (centerTab.isSelected()) {
      loadGroups();
    } else if (rightTab.isSelected()) {
      swipeRefresh.setRefreshing(true);
      new Thread(new Runnable() {
        @Override
        public void run() {
          blacklistNames = ImManagerHolder.getInstance().getBlacklistNames();
          refreshList();
        }
      }).start();
    }
  }

  /**
   * Redraws the selected tab from its cached field, posting to the UI thread because the loaders
   * call it from worker threads. Empty or missing data sets an empty adapter at once. Otherwise
   * user info is resolved per entry, and the adapter is set when the callback for the last index
   * arrives.
   */
  private void refreshList() {

    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (leftTab.isSelected()) {
          searchLayout.setVisibility(View.VISIBLE);
          searchText.setText("查找/添加新好友");
          newMsgLayout.setVisibility(View.VISIBLE);

          // load friends
          final List<UserInfo> friendList = new ArrayList<UserInfo>();
          // With no friends, the empty list is shown and no lookup is made, since no callback
          // would ever come to stop the spinner.
          if (friendNames == null || friendNames.size() == 0) {
            friendsAdapter.setFriends(friendList);
            listView.setAdapter(friendsAdapter);
            swipeRefresh.setRefreshing(false);
            return;
          }
          UserInfoLoader.getInstance().fetchUserInfos(activity, friendNames, new UserInfoLoader.UserInfoCallback() {

            @Override
            public void onUserInfo(int index, UserInfo userInfo) {
              if (userInfo != null) {
                friendList.add(userInfo);
              }
              // Builds from whatever friendList holds when the last index reports; names with null
              // info are dropped, so five names with one missing show four rows.
              if (index == friendNames.size() - 1) {
                friendsAdapter.setFriends(friendList);
                listView.setAdapter(friendsAdapter);
                // Every group is expanded, because group clicks are swallowed and the user cannot
                // open them.
                for (int i = 0; i< friendsAdapter.getGroupCount(); ++i) {
                  listView.expandGroup(i);
                }
                swipeRefresh.setRefreshing(false);
              }
            }
          });
        } else if (centerTab.isSelected()) {
          searchLayout.setVisibility(View.VISIBLE);
          searchText.setText("查找/添加群组");
          newMsgLayout.setVisibility(View.GONE);
          // load groups

          if (groups == null || groups.size() == 0) {
            // With no groups, no lookups are made; the adapter gets the field as it is and the
            // spinner stops.
            groupsAdapter.setGroupChats(groups);
            listView.setAdapter(groupsAdapter);
            swipeRefresh.setRefreshing(false);
            return;
          }
          // Each group id is looked up as a user id, and a found info only supplies its avatar
          // URL, written into that GroupInfo in place; groups whose info is null keep their
          // current avatar.
          UserInfoLoader.getInstance().loadUserInfos(activity, groups.size(), new UserInfoLoader.HxIdProvider() {
            @Override
            public String getHxId(int index) {
              return groups.get(index).getGroupId();
            }
          }, new UserInfoLoader.UserInfoCallback() {
            @Override
            public void onUserInfo(int index, UserInfo userInfo) {

              if (userInfo != null) {
                GroupInfo groupInfo = groups.get(index);
                groupInfo.avatar = userInfo.avatarUrl;
              }

              if (index == groups.size() - 1) {
                groupsAdapter.setGroupChats(groups);
                listView.setAdapter(groupsAdapter);
                // Only the first group is expanded here, unlike the friends tab, which expands
                // every group.
                listView.expandGroup(0);
                swipeRefresh.setRefreshing(false);
              }
            }
          });

        } else if (rightTab.isSelected()) {
          // The blacklist tab hides both the search row and the new-invites row.
          searchLayout.setVisibility(View.GONE);
          newMsgLayout.setVisibility(View.GONE);

          // load blacklist
          final List<UserInfo> userList = new ArrayList<UserInfo>();
          if (blacklistNames == null || blacklistNames.size() == 0) {
            blacklistAdapter.setUsers(userList);
            listView.setAdapter(blacklistAdapter);
            swipeRefresh.setRefreshing(false);
            return;
          }
          UserInfoLoader.getInstance().fetchUserInfos(activity, blacklistNames, new UserInfoLoader.UserInfoCallback() {
            @Override
            public void onUserInfo(int index, UserInfo userInfo) {
              if (userInfo != null) {
                userList.add(userInfo);
              }
              // Same last-index rule as friends: users with null info are left out of userList.
              if (index == blacklistNames.size() - 1) {
                blacklistAdapter.setUsers(userList);
                listView.setAdapter(blacklistAdapter);
                listView.expandGroup(0);
                swipeRefresh.setRefreshing(false);
              }
            }
          });
        }
      }
    });
  }

  /**
   * Header search: the friends tab passes the hint, the chat search type and the current friend
   * names, or an empty list before they load. The group tab passes the group search type and no
   * names. Any other tab opens the search screen with no extras.
   */
  private View.OnClickListener searchClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      Intent intent = new Intent(activity, IMContactSearchActivity.class);
      if (leftTab.isSelected()) {
        intent.putExtra("KEY_WORD_HINT", "填写关键字查找用户");
        intent.putExtra("SEARCH_TYPE", "TYPE_CHAT");
        // friends may not be loaded yet
        intent.putStringArrayListExtra("FRIENDS_DATA",
            friendNames != null ? new ArrayList<String>(friendNames) : new ArrayList<String>());
      } else if (centerTab.isSelected()) {
        intent.putExtra("KEY_WORD_HINT", "填写关键字查找群组");
        intent.putExtra("SEARCH_TYPE", "TYPE_GROUP");
      }
      activity.startActivity(intent);
    }
  };

  /**
   * Hook for the host's resume; only the badge is refreshed, and no list is reloaded.
   */
  public void updateUnreadBadgeOnResume() {
    updateUnreadBadge();
  }

  public void init(Activity activity) {
    this.activity = activity;

    setOrientation(VERTICAL);
    // Merges the layout into this LinearLayout, so the findViewById calls below find its children.
    LayoutInflater.from(activity).inflate(R.layout.im_merge_contact, this, true);

    leftTab = (Button) findViewById(R.id.btnLeft);
    centerTab = (Button) findViewById(R.id.btnCenter);
    rightTab = (Button) findViewById(R.id.btnRight);
    swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
    listView = (ExpandableListView) findViewById(R.id.listview);
    listView.setGroupIndicator(null);
    listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
      @Override
      public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        return true; // Disable closing group by user
      }
    });

    searchHeader = LayoutInflater.from(activity).inflate(R.layout.list_header_search, null);
    searchLayout = searchHeader.findViewById(R.id.layoutSearch);
    // Added before any adapter is set, since the first setAdapter happens in refreshList after a
    // load.
    listView.addHeaderView(searchHeader);
    searchHeader.setOnClickListener(searchClickListener);
    searchText = (TextView) searchHeader.findViewById(R.id.tvSearch);
    newMsgLayout = searchHeader.findViewById(R.id.lyNewMsg);
    // Opens the invites screen directly, with no login check.
    newMsgLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(getContext(), IMContactChangeActivity.class);
        getContext().startActivity(intent);
      }
    });
    unreadBadge = (TextView) searchHeader.findViewById(R.id.tvUnread);

    // Friends is selected before the first load, so loadCurrentTab below loads friends.
    leftTab.setSelected(true);
    leftTab.setOnClickListener(tabClickListener);
    centerTab.setOnClickListener(tabClickListener);
    rightTab.setOnClickListener(tabClickListener);

    swipeRefresh.setColorSchemeResources(R.color.holo_blue_bright,
        R.color.holo_green_light,
        R.color.holo_orange_light,
        R.color.holo_red_light);
    friendsAdapter = new ContactListAdapter(activity);
    groupsAdapter = new GroupListAdapter(activity);
    blacklistAdapter = new BlacklistAdapter(activity);
    // A pull reloads only the visible tab; the other tabs keep their cached data.
    swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        loadCurrentTab();
      }
    });

    loadCurrentTab();

    broadcastManager = LocalBroadcastManager.getInstance(activity);
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("action_contact_changed");
    intentFilter.addAction("action_group_changed");
    // A contact change reloads friends and a group change reloads groups, whichever tab is
    // showing, so each cache is current when its tab opens. refreshList still draws only the
    // selected tab.
    receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("action_contact_changed")) {
          updateUnreadBadge();
          loadFriends();
        } else if (action.equals("action_group_changed")) {
          updateUnreadBadge();
          loadGroups();
        }
      }
    };
    broadcastManager.registerReceiver(receiver, intentFilter);
  }

  /**
   * Must pair with init, or the receiver stays registered with LocalBroadcastManager.
   */
  public void onDestroy() {
    broadcastManager.unregisterReceiver(receiver);
  }
}
