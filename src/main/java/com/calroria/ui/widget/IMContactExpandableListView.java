/*
 * Shows the user's friends as a letter-grouped list inside a pull-to-refresh layout, with every
 * group always expanded, a search header at the top and a fixed group holding a single new-friends
 * entry. init must run first: it builds the list, header, adapter and fixed group, starts the
 * first load and registers for contact-change broadcasts. A load reads friend names on a worker
 * thread, then on the UI thread resolves each name to user info and rebuilds the adapter's groups
 * as the fixed group followed by the letter groups. onResume reloads only when the account or
 * login state has changed, and onDestroy unregisters the receiver.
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
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.calroria.R;
import com.calroria.callback.ActionListener;
import com.calroria.chat.ImManagerHolder;
import com.calroria.model.FriendInvite;
import com.calroria.model.UserInfo;
import com.calroria.ui.IMContactChangeActivity;
import com.calroria.ui.IMContactSearchActivity;
import com.calroria.ui.IMUserDetailActivity;
import com.calroria.ui.widget.adapter.FriendListAdapter;
import com.calroria.util.ContactStore;
import com.calroria.util.Contact;
import com.calroria.util.ContactGroup;
import com.calroria.util.FriendGroup;
import com.calroria.util.InviteManager;
import com.calroria.util.UserInfoLoader;
import com.logutil.LogConfigurator;

import java.util.ArrayList;
import java.util.List;

public class IMContactExpandableListView extends SwipeRefreshLayout {

  Activity activity;
  ExpandableListView listView;
  View headerView;
  FriendListAdapter adapter;
  /**
   * Account name and login state seen at the last load; onResume compares against them to decide
   * whether the friend list needs reloading.
   */
  private String lastUsername;
  private boolean lastLoginState;
  private LocalBroadcastManager broadcastManager;
  private BroadcastReceiver receiver;
  /**
   * Groups always shown ahead of the friend groups; init puts one untitled group holding
   * newFriendItem here, and it is shown alone when there are no friends.
   */
  private List<ContactGroup> fixedGroups = new ArrayList<ContactGroup>();
  /**
   * Letter groups from the latest completed load, rebuilt from scratch each time.
   */
  private List<ContactGroup> contactGroups = new ArrayList<ContactGroup>();
  /**
   * Row whose unreadCount carries the number of unread friend invites; refreshUnreadCount updates
   * it in place.
   */
  Contact newFriendItem;

  public IMContactExpandableListView(Context context) {
    super(context);
  }

    public IMContactExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

  /**
   * Called from a worker thread, so all adapter and view work is posted to the UI thread. With
   * null or no names, only the fixed group is shown. Otherwise user info is requested for each
   * index, and the list is rebuilt once the callback for the last index arrives, e.g. position 2
   * for three names.
   */
  private void loadContacts(final List<String> usernames) {

    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (usernames == null || usernames.size() == 0) {

          adapter.setGroups(fixedGroups);
          listView.setAdapter(adapter);
          for (int i = 0; i< fixedGroups.size(); ++i) {
            listView.expandGroup(i);
          }
          setRefreshing(false);
          return;
        }

        // Collects only the infos that resolved; names whose info is null are left out, so five
        // names with one missing give four rows.
        final List<UserInfo> friends = new ArrayList<UserInfo>();
        UserInfoLoader.getInstance().loadUserInfos(activity, usernames.size(), new UserInfoLoader.HxIdProvider() {
          @Override
          public String getHxId(int index) {
            return usernames.get(index);
          }
        }, new UserInfoLoader.UserInfoCallback() {
          @Override
          public void onUserInfo(int position, UserInfo userInfo) {

            if (userInfo != null) {
              friends.add(userInfo);
            }


            // The groups are built from whatever friends holds when the callback for the last
            // index reports.
            if (position == usernames.size() - 1) {
              // Cleared when this load's groups go in, so a load started meanwhile cannot add its
              // groups to the same list.
              contactGroups.clear();
              // Each resulting group's letter becomes the section title and its members become
              // rows, in the order groupByLetter returns them.
              List<FriendGroup> groups = FriendGroup.groupByLetter(friends);
              for (FriendGroup group : groups) {
                ContactGroup contactGroup = new ContactGroup();
                contactGroup.title = group.letter;
                for (final UserInfo friend : group.members) {
                  Contact contact = new Contact(friend.avatarUrl, friend.nickname, friend);
                  // Each row captures its own friend, so a tap opens that user's detail screen
                  // with messaging, removal and blacklisting enabled and adding disabled.
                  contact.action = new ActionListener() {
                    @Override
                    public void onAction() {
                      // open friend detail
                      Intent intent = new Intent(activity, IMUserDetailActivity.class);
                      intent.putExtra("username", friend.id);
                      intent.putExtra("canSendMsg", true);
                      intent.putExtra("canAddFriend", false);
                      intent.putExtra("canRemove", true);
                      intent.putExtra("canBlacklist", true);
                      activity.startActivity(intent);
                    }
                  };
                  contactGroup.contacts.add(contact);
                }
                contactGroups.add(contactGroup);
              }

              // The fixed group goes first, so the new-friends entry stays above the letter
              // groups.
              List<ContactGroup> list = new ArrayList<ContactGroup>();
              for (ContactGroup group : fixedGroups) {
                list.add(group);
              }
              for (ContactGroup group : contactGroups) {
                list.add(group);
              }

              adapter.setGroups(list);
              listView.setAdapter(adapter);
              // Every group is expanded after the adapter is set, because group clicks are
              // swallowed in init and the user cannot open a group.
              for (int i = 0; i< list.size(); ++i) {
                listView.expandGroup(i);
              }
              setRefreshing(false);
            }
          }
        });
      }
    });
  }

  /**
   * Returns true when logged in. Otherwise it sends a system broadcast carrying this app's package
   * name and an error key, and returns false so the caller drops its action.
   */
  private boolean ensureLoggedIn() {
    if (ImManagerHolder.getInstance().isLoggedIn()) {
      return true;
    }
    Intent intent = new Intent();
    intent.setAction("com.solvelio.HybridCore.HybWebView.BROAD_CAST_ACTION");
    intent.putExtra("packageName", LogConfigurator.getPackageName(activity));
    intent.putExtra("key", "hx_error_user_is_not_login");
    intent.putExtra("value", "");
    activity.sendBroadcast(intent);
    return false;
  }

  /**
   * Counts invites whose read flag is false, e.g. five invites with two read give 3, then redraws
   * the list so the new-friends row shows the new count. It touches the adapter directly, so it
   * runs on the UI thread, from onResume and from the local broadcast receiver.
   */
  private void refreshUnreadCount() {
    List<FriendInvite> invites = InviteManager.getInstance().getMessages(activity);
    int count = 0;
    for (int i = 0; i< invites.size(); ++i) {
      FriendInvite invite = invites.get(i);
      if (!invite.read) {
        count++;
      }
    }

    newFriendItem.unreadCount = count;
    adapter.notifyDataSetChanged();
  }

  /**
   * Shows the spinner, then reads the friend names off the UI thread; loadContacts turns the
   * spinner off when the list is rebuilt.
   */
  private void refreshContacts() {
    setRefreshing(true);

    new Thread(new Runnable() {
      @Override
      public void run() {
        List<String> usernames = ImManagerHolder.getInstance().getFriendNames(activity);
        loadContacts(usernames);
      }
    }).start();
  }

  /**
   * Reloads friends only when the account name or login state differs from the last load, e.g.
   * after switching accounts; the unread count is refreshed every time, because invites change
   * independently.
   */
  public void onResume() {
    String username = ImManagerHolder.getInstance().getCurrentUsername();
    boolean loginState = ImManagerHolder.getInstance().isLoggedIn();

    if (!lastUsername.equals(username) ||
        lastLoginState != loginState) {
      lastUsername = username;
      lastLoginState = loginState;
      refreshContacts();
    }

    refreshUnreadCount();
  }

  public void init(Activity activity) {
    this.activity = activity;
    lastUsername = ImManagerHolder.getInstance().getCurrentUsername();
    lastLoginState = ImManagerHolder.getInstance().isLoggedIn();

    // Inflated without a parent and given match-parent params, so it fills this refresh layout
    // once added.
    listView = (ExpandableListView) LayoutInflater.from(activity).inflate(R.layout.expandable_listview, null);
    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    listView.setLayoutParams(params);
    listView.setGroupIndicator(null);
    listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
      @Override
      public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        return true; // Disable closing group by user
      }
    });
    addView(listView);

    adapter = new FriendListAdapter(activity);
    headerView = LayoutInflater.from(activity).inflate(R.layout.list_header_friend_search, null);
    // Search first requires a login, then passes the current contact names from ContactStore to
    // the search screen as a string list extra.
    headerView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!ensureLoggedIn()) {
          return;
        }

        Intent intent = new Intent(getContext(), IMContactSearchActivity.class);
        intent.putExtra("KEY_WORD_HINT", "填写关键字查找用户");
        intent.putExtra("SEARCH_TYPE", "TYPE_CHAT");
        List<String> friends = ContactStore.getInstance().getContactNames(IMContactExpandableListView.this.activity);
        intent.putStringArrayListExtra("FRIENDS_DATA", new ArrayList<String>(friends));
        getContext().startActivity(intent);
      }
    });
    // Added before loadContacts calls setAdapter, which older ListView versions require for header
    // views.
    listView.addHeaderView(headerView);

    // Built once and kept in fixedGroups across reloads, so its unreadCount survives list
    // rebuilds.
    newFriendItem = new Contact(R.drawable.im_notice, "新的朋友", null);
    newFriendItem.action = new ActionListener() {
      @Override
      public void onAction() {
        if (!ensureLoggedIn()) {
          return;
        }
        Intent intent = new Intent(getContext(), IMContactChangeActivity.class);
        getContext().startActivity(intent);
      }
    };
    ContactGroup group = new ContactGroup();
    group.contacts.add(newFriendItem);
    fixedGroups.add(group);

    setColorSchemeResources(R.color.holo_blue_bright,
        R.color.holo_green_light,
        R.color.holo_orange_light,
        R.color.holo_red_light);
    // A pull reloads the friend list but not the unread count.
    setOnRefreshListener(new OnRefreshListener() {
      @Override
      public void onRefresh() {
        refreshContacts();
      }
    });

    // Loads at once; onResume will not load again unless the account or login changes, since the
    // last-seen values were just set.
    refreshContacts();

    broadcastManager = LocalBroadcastManager.getInstance(activity);
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("action_contact_changed");
    receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A contact change refreshes the badge count and reloads the friend list.
        if (action.equals("action_contact_changed")) {
          refreshUnreadCount();
          refreshContacts();
        }
      }
    };
    broadcastManager.registerReceiver(receiver, intentFilter);
  }

  /**
   * Must pair with init; the registered receiver references this view, so LocalBroadcastManager
   * keeps the view reachable until it is unregistered.
   */
  public void onDestroy() {
    broadcastManager.unregisterReceiver(receiver);
  }

}
