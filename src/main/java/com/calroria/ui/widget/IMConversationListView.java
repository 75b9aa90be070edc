/*
 * Lists the conversations that have messages, newest first, and attaches each peer's user info
 * before handing the list to the adapter. init sets the adapter, registers for contact and group
 * broadcasts and adds a message listener; each of these, and onResume, triggers a full reload.
 * onDestroy must be called to undo both registrations.
 */
package com.calroria.ui.widget;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.util.AttributeSet;
import android.widget.ListView;

import com.calroria.callback.MessageListener;
import com.calroria.chat.ImManagerHolder;
import com.calroria.model.IMConversation;
import com.calroria.model.IMMessage;
import com.calroria.model.UserInfo;
import com.calroria.ui.widget.adapter.ConversationAdapter;
import com.calroria.util.UserInfoLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class IMConversationListView extends ListView {

  private Activity activity;
  private ConversationAdapter adapter;
  private LocalBroadcastManager broadcastManager;
  private BroadcastReceiver receiver;

  private List<IMConversation> conversations = new ArrayList<IMConversation>();

  public IMConversationListView(Context context) {
    super(context);
  }

  public IMConversationListView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public IMConversationListView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Orders pairs by descending time, e.g. times 100, 300, 200 become 300, 200, 100. Equal times
   * compare as 0, and Collections.sort is stable, so ties keep their collected order.
   */
  private void sortByTime(List<Pair<Long, IMConversation>> cons) {
    Collections.sort(cons, new Comparator<Pair<Long, IMConversation>>() {
      @Override
      public int compare(Pair<Long, IMConversation> lhs, Pair<Long, IMConversation> rhs) {
        if (lhs.first.equals(rhs.first)) {
          return 0;
        } else if (rhs.first > lhs.first) {
          return 1;
        } else {
          return -1;
        }
      }
    });
  }

  private void reloadConversations() {
    // Each reload fills a list of its own, and the adapter gets it once its user info is in, so
    // the callbacks of an earlier reload neither index this list nor replace it.
    final List<IMConversation> conversations = this.conversations = new ArrayList<IMConversation>();
    Map<String, IMConversation> results = ImManagerHolder.getInstance().getConversations();
    // sort
    List<Pair<Long, IMConversation>> cons = new ArrayList<Pair<Long, IMConversation>>();
    // The manager's map is iterated while holding its lock, so code that also locks on it cannot
    // change it mid-loop. Conversations with no messages are skipped and so never reach
    // getLastMessage.
    synchronized (results) {
      for (IMConversation conversation : results.values()) {
        if (conversation.getAllMessages().size() == 0) {
          continue;
        }
        long time = conversation.getLastMessage().getMsgTime();
        cons.add(new Pair<Long, IMConversation>(time, conversation));
      }
    }
    // A sort failure is only printed, and the pairs keep their collected order.
    try {
      sortByTime(cons);
    } catch (Exception e) {
      e.printStackTrace();
    }

    for (Pair<Long, IMConversation> pair : cons) {
      conversations.add(pair.second);
    }

    // With no conversation left no callback comes, so the adapter gets the empty list now.
    if (conversations.isEmpty()) {
      adapter.setConversations(conversations);
      adapter.notifyDataSetChanged();
    }

    // re-load all user info
    List<String> huanxinIds = new ArrayList<String>();
    // Ids follow the sorted order, so each callback position indexes the same conversation.
    for (IMConversation conversation : conversations) {
      huanxinIds.add(conversation.getConversationId());
    }
    UserInfoLoader.getInstance().fetchUserInfos(activity, huanxinIds, new UserInfoLoader.UserInfoCallback() {
      @Override
      public void onUserInfo(int position, UserInfo userInfo) {
        // Stores the info even when it is null, replacing any earlier one.
        conversations.get(position).setUserInfo(userInfo);

        // The adapter is updated when the last position reports, and only if no newer reload has
        // replaced the field since, e.g. position 2 of three in the current list.
        if (position == conversations.size() - 1 && conversations == IMConversationListView.this.conversations) {
          adapter.setConversations(conversations);
          adapter.notifyDataSetChanged();
        }
      }
    });
  }

  /**
   * Reloads on each resume, since messages may have arrived while the view was hidden.
   */
  public void onResume() {
    reloadConversations();
  }

  public void init(Activity activity) {
    this.activity = activity;
    adapter = new ConversationAdapter(activity);
    setAdapter(adapter);

    broadcastManager = LocalBroadcastManager.getInstance(activity);
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("action_contact_changed");
    intentFilter.addAction("action_group_changed");
    receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Both actions reload the whole list.
        if (action.equals("action_contact_changed")
            || action.equals("action_group_changed")) {
          reloadConversations();
        }
      }
    };
    broadcastManager.registerReceiver(receiver, intentFilter);
    // Registered after the adapter exists, because a received message reloads into it.
    ImManagerHolder.getInstance().addMessageListener(messageListener);
  }

  public void onDestroy() {
    broadcastManager.unregisterReceiver(receiver);
    ImManagerHolder.getInstance().removeMessageListener(messageListener);
  }

  private MessageListener messageListener = new MessageListener() {
    @Override
    public void onMessagesReceived(List<IMMessage> list) {
      // Message callbacks may arrive off the UI thread, so the reload that drives the adapter is
      // posted to it.
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          reloadConversations();
        }
      });
    }

    // Command, read, delivered and changed events leave the list as it is.
    @Override
    public void onCmdMessage(IMMessage msg, Object cmd) {

    }

    @Override
    public void onMessagesRead(List<IMMessage> list) {

    }

    @Override
    public void onMessagesDelivered(List<IMMessage> list) {

    }

    @Override
    public void onMessagesChanged(List<IMMessage> list) {

    }
  };

}
