/*
 * Shows the stored friend and group notifications, newest first, and lets the user accept or
 * decline the ones still pending. onCreate binds the list adapter, loads the messages through
 * InviteManager (marking them read) and registers a local receiver that reloads the list on
 * "action_contact_changed" or "action_group_changed". The four click listeners that getView
 * attaches to pending rows each show a progress dialog and make the IM call on a new thread. On
 * success they write a resolved status code into the message, save it and pass one of those same
 * action names to InviteManager.sendBroadcast. They then dismiss the dialog on the UI thread and
 * show an alert if the call failed. The fields progressDialog, operationSucceeded and errorMessage
 * are shared by all four listeners.
 */
package com.calroria.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hyphenate.exceptions.HyphenateException;
import com.calroria.R;
import com.calroria.chat.ImManagerHolder;
import com.calroria.model.FriendInvite;
import com.calroria.ui.widget.EaseTitleBar;
import com.calroria.util.ContactStore;
import com.calroria.util.DateUtils;
import com.calroria.util.InviteManager;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;
import com.solvelio.CusWidget.CircleImageView;

/**
 * Screen holding the notification list; the adapter and listeners below are inner objects, so they
 * read this activity's fields directly.
 */
public class IMContactChangeActivity extends IMBaseActivity {
    /**
     * Set to this activity in onCreate; used by the adapter's inflater, the dialogs and the
     * broadcasts.
     */
    Context context;
    FinalBitmap bitmapLoader;
    EaseTitleBar titleBar;
    ListView listView;
    /**
     * Kept in the order InviteManager returns it and reversed only in getItem; it stays null until
     * the first loadMessages, which getCount allows for.
     */
    List<FriendInvite> messages;
    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver receiver;

    //接受或拒绝请求时的等待框
    private ProgressDialog progressDialog;
    /**
     * Written by a worker thread and read afterwards in the runOnUiThread block that thread posts.
     */
    boolean operationSucceeded;
    /**
     * Set only by the two decline listeners when their call throws; their failure alert appends
     * it.
     */
    String errorMessage;
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // getCount can run before loadMessages has assigned the list, so a null list counts as
            // empty.
            if (messages == null) {
                return 0;
            } else {
                return messages.size();
            }
        }

        //倒序显示，最新的在最上面
        @Override
        public FriendInvite getItem(int position) {
            // Maps list positions onto the stored list back to front, so the last stored message
            // is at the top: with 5 messages, position 0 reads index 4 and position 4 reads index
            // 0.
            return messages.get(messages.size() - 1 - position);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports the same id.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // A recycled row is reused as is; only a new row is inflated.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.list_item_contact_change, null);
            }
            // The holder is cached in the row's tag, so findViewById runs once per inflated row
            // rather than on every bind.
            ViewHolder holder = (ViewHolder)view.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.avatar = (CircleImageView)view.findViewById(R.id.cicImageview);
                holder.nameText = (TextView)view.findViewById(R.id.tvName);
                holder.contentText = (TextView)view.findViewById(R.id.tvContent);
                holder.timeText = (TextView)view.findViewById(R.id.tvTime);
                holder.divider = view.findViewById(R.id.vDir);
                holder.declineButton = (Button)view.findViewById(R.id.btn0);
                holder.acceptButton = (Button)view.findViewById(R.id.btn1);
                view.setTag(holder);
            }

            // Goes through getItem, so the reversed order applies here too.
            FriendInvite message = getItem(position);

            //好友头像
            bitmapLoader.display(holder.avatar, message.avatar);

            //请求时间
            holder.timeText.setText(DateUtils.formatTime(getHostActivity(), message.time));

            // Each case sets the text and the visibility of the divider and both buttons, because
            // a recycled row still carries whatever the last message bound to it set. Only codes 3
            // (friend request) and 8 (group join request) show the buttons; the other codes are
            // finished events shown as text.
            switch (message.status) {
                case 1:
                    holder.contentText.setVisibility(View.VISIBLE);
                    holder.contentText.setText("拒绝您的请求");
                    holder.nameText.setText(message.name);
                    holder.divider.setVisibility(View.INVISIBLE);
                    holder.declineButton.setVisibility(View.GONE);
                    holder.acceptButton.setVisibility(View.GONE);
                    break;
                case 2:
                    holder.contentText.setVisibility(View.VISIBLE);
                    holder.contentText.setText("接受您的请求");
                    holder.nameText.setText(message.name);
                    holder.divider.setVisibility(View.INVISIBLE);
                    holder.declineButton.setVisibility(View.GONE);
                    holder.acceptButton.setVisibility(View.GONE);
                    break;
                case 3:
                    holder.contentText.setVisibility(View.VISIBLE);
                    // The request reason is added after a colon only when it is non-empty;
                    // otherwise the fixed text stands alone.
                    holder.contentText.setText("想添加您为好友" + (TextUtils.isEmpty(message.reason) ? "" : ":" + message.reason));
                    holder.nameText.setText(message.name);
                    holder.divider.setVisibility(View.VISIBLE);
                    holder.declineButton.setVisibility(View.VISIBLE);
                    holder.acceptButton.setVisibility(View.VISIBLE);
                    // In this row, declineButton carries the decline label and the decline
                    // listener, and acceptButton carries the accept ones.
                    holder.declineButton.setText("拒绝");
                    holder.acceptButton.setText("接受");
                    // The accept button is drawn selected and the decline button unselected, which
                    // lets the two look different.
                    holder.declineButton.setSelected(false);
                    holder.acceptButton.setSelected(true);
                    // The contact listeners read the sender's user name from the clicked button's
                    // tag.
                    holder.declineButton.setTag(message.from);
                    holder.declineButton.setOnClickListener(declineContactListener);
                    holder.acceptButton.setTag(message.from);
                    holder.acceptButton.setOnClickListener(acceptContactListener);
                    break;
                case 4:
                    holder.contentText.setVisibility(View.VISIBLE);
                    holder.contentText.setText("不再是您的好友");
                    holder.nameText.setText(message.name);
                    holder.divider.setVisibility(View.INVISIBLE);
                    holder.declineButton.setVisibility(View.GONE);
                    holder.acceptButton.setVisibility(View.GONE);
                    break;
                case 5:
                    holder.contentText.setVisibility(View.VISIBLE);
                    holder.contentText.setText("成为您的好友");
                    holder.nameText.setText(message.name);
                    holder.divider.setVisibility(View.INVISIBLE);
                    holder.declineButton.setVisibility(View.GONE);
                    holder.acceptButton.setVisibility(View.GONE);
                    break;
                case 6:
                    holder.contentText.setVisibility(View.VISIBLE);
                    // For codes 6 and 7 the text embeds the sender's name; these are the statuses
                    // the contact accept and decline listeners write.
                    holder.contentText.setText("您已接受" + message.name + "的请求");
                    holder.nameText.setText(message.name);
                    holder.divider.setVisibility(View.INVISIBLE);
                    holder.declineButton.setVisibility(View.GONE);
                    holder.acceptButton.setVisibility(View.GONE);
                    break;
                case 7:
                    holder.contentText.setVisibility(View.VISIBLE);
                    holder.contentText.setText("您已拒绝" + message.name + "的请求");
                    holder.nameText.setText(message.name);
                    holder.divider.setVisibility(View.INVISIBLE);
                    holder.declineButton.setVisibility(View.GONE);
                    holder.acceptButton.setVisibility(View.GONE);
                    break;
                case 8:
                    holder.contentText.setVisibility(View.VISIBLE);
                    // Group rows carry two names: operatorName is the person asking and name
                    // appears in the text after it, so the name line shows operatorName instead.
                    holder.contentText.setText(message.operatorName + "想加入您的" + message.name + (TextUtils.isEmpty(message.reason) ? "" : ":" + message.reason));
                    holder.nameText.setText(message.operatorName);
                    holder.divider.setVisibility(View.INVISIBLE);
                    holder.declineButton.setVisibility(View.VISIBLE);
                    holder.acceptButton.setVisibility(View.VISIBLE);
                    holder.declineButton.setSelected(false);
                    holder.acceptButton.setSelected(true);
                    // Unlike the friend case, the tag holds the whole FriendInvite, because the
                    // group calls need both its sender and its groupId.
                    holder.acceptButton.setTag(message);
                    holder.acceptButton.setOnClickListener(acceptGroupListener);
                    holder.declineButton.setTag(message);
                    holder.declineButton.setOnClickListener(declineGroupListener);
                    break;
                case 9:
                    holder.contentText.setVisibility(View.VISIBLE);
                    // Codes 9 and 10 are the statuses the group accept and decline listeners write
                    // after a code 8 row is handled.
                    holder.contentText.setText("您接受了" + message.operatorName + "加入" + message.name);
                    holder.nameText.setText(message.operatorName);
                    holder.divider.setVisibility(View.INVISIBLE);
                    holder.declineButton.setVisibility(View.GONE);
                    holder.acceptButton.setVisibility(View.GONE);
                    break;
                case 10:
                    holder.contentText.setVisibility(View.VISIBLE);
                    holder.contentText.setText("您拒绝了" + message.operatorName + "加入" + message.name);
                    holder.nameText.setText(message.operatorName);
                    holder.divider.setVisibility(View.INVISIBLE);
                    holder.declineButton.setVisibility(View.GONE);
                    holder.acceptButton.setVisibility(View.GONE);
                    break;
                case 11:
                    holder.contentText.setVisibility(View.VISIBLE);
                    // Same optional-reason pattern as case 3, but with a full-width colon.
                    holder.contentText.setText("拒绝您的加群申请" + (TextUtils.isEmpty(message.reason) ? "" : "：" + message.reason));
                    holder.nameText.setText(message.name);
                    holder.divider.setVisibility(View.INVISIBLE);
                    holder.declineButton.setVisibility(View.GONE);
                    holder.acceptButton.setVisibility(View.GONE);
                    break;
                case 12:
                    holder.contentText.setVisibility(View.VISIBLE);
                    holder.contentText.setText( "接受您的加群申请！");
                    holder.nameText.setText(message.name);
                    holder.divider.setVisibility(View.INVISIBLE);
                    holder.declineButton.setVisibility(View.GONE);
                    holder.acceptButton.setVisibility(View.GONE);
                    break;
                case 13:
                    holder.contentText.setVisibility(View.VISIBLE);
                    holder.contentText.setText( "你被踢出群组！");
                    holder.nameText.setText(message.name);
                    holder.divider.setVisibility(View.INVISIBLE);
                    holder.declineButton.setVisibility(View.GONE);
                    holder.acceptButton.setVisibility(View.GONE);
                    break;
                case 14:
                    holder.contentText.setVisibility(View.VISIBLE);
                    holder.contentText.setText( "群组已被解散！");
                    holder.nameText.setText(message.name);
                    holder.divider.setVisibility(View.INVISIBLE);
                    holder.declineButton.setVisibility(View.GONE);
                    holder.acceptButton.setVisibility(View.GONE);
                    break;
                case 15:
                    holder.contentText.setVisibility(View.VISIBLE);
                    // The name line shows name while the text names the operator who added the
                    // user.
                    holder.contentText.setText( "您被" + message.operatorName + "拉入群组");
                    holder.nameText.setText(message.name);
                    holder.divider.setVisibility(View.INVISIBLE);
                    holder.declineButton.setVisibility(View.GONE);
                    holder.acceptButton.setVisibility(View.GONE);
                    break;
                default:
                    // An unrecognised status code returns the row without binding anything to it
                    // and without the setClickable call below.
                    return view;
            }

            // Leaves the row itself non-clickable; on pending rows the actions come from its two
            // buttons.
            view.setClickable(false);

            return view;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_im_contact_change);
        this.context = this;
        // Loads each row's avatar from message.avatar into the CircleImageView in getView.
        bitmapLoader = FinalBitmap.create(this);
        titleBar = (EaseTitleBar) findViewById(R.id.easeTitleBar);

        //titleBar添加按钮
        TextView btAdd = new TextView(this);
        // The title-bar action is built in code and added to the EaseTitleBar rather than taken
        // from the layout.
        btAdd.setText("添加朋友");
        btAdd.setTextColor(0xffffffff);
        btAdd.setGravity(Gravity.CENTER);
        btAdd.setPadding(0,0,20,0);
        btAdd.setTextSize(16);
        // Full height and content width, pinned to the right edge by the rule below.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Alignment-to-parent rules take RelativeLayout.TRUE instead of an anchor id.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
        btAdd.setLayoutParams(layoutParams);
        titleBar.addView(btAdd);

        //添加朋友
        btAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the user search screen with a hint text and a search type passed as
                // extras.
                Intent intent=new Intent(getHostActivity(),IMContactSearchActivity.class);
                intent.putExtra("KEY_WORD_HINT","填写关键字查找用户");
                intent.putExtra("SEARCH_TYPE","TYPE_CHAT");
                // The names of current contacts go along under FRIENDS_DATA; the list is copied
                // into an ArrayList because putStringArrayListExtra needs that type.
                ArrayList<String> filterData=new ArrayList<>(ContactStore.getInstance().getContactNames(getHostActivity()));
                intent.putStringArrayListExtra("FRIENDS_DATA",filterData);
                startActivity(intent);
            }
        });

        listView = (ListView) findViewById(R.id.listview);
        listView.setAdapter(adapter);
        // The first load happens before the receiver exists, so the list is filled even if no
        // broadcast ever comes.
        loadMessages();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_contact_changed");
        intentFilter.addAction("action_group_changed");
        // Either action simply reloads the whole list; the listeners in this class pass these same
        // two action names to InviteManager.sendBroadcast after a successful change.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadMessages();
            }
        };
        broadcastManager.registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver in onCreate, so the receiver does not outlive the
        // screen.
        broadcastManager.unregisterReceiver(receiver);
        // A worker may outlive this screen (a rotation, say): its dialog goes now, while the
        // window is still there, and its callback then shows nothing on the dead screen.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    //加载消息并全部标记为已读
    private void loadMessages() {
        // Replaces the whole list with what InviteManager returns now; the adapter always reads
        // the messages field, so the new list is what it shows.
        messages = InviteManager.getInstance().getMessages(getHostActivity());
        // Saving happens only when at least one message changed from unread to read, so a reload
        // with nothing unread writes nothing.
        boolean isChanged = false;
        for (FriendInvite message : messages) {
            if (!message.read) {
                message.read = true;
                isChanged = true;
            }
        }
        if (isChanged) {
            InviteManager.getInstance().saveMessages(getHostActivity());
        }
        // Refreshes the rows whether or not anything was marked read, since the list itself may
        // have changed.
        adapter.notifyDataSetChanged();
    }

    private View.OnClickListener acceptContactListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // Indeterminate and not cancelable, so the user cannot dismiss it while the call runs;
            // the worker's UI-thread block closes it.
            progressDialog = ProgressDialog.show(context, null, "请稍候...", true, false);
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The tag was set to message.from in getView for status 3.
                        String userName = view.getTag().toString();
                        // Accepting and then adding the friend run in that order; if either
                        // throws, the stored status is left unchanged and the failure alert is
                        // shown.
                        ImManagerHolder.getInstance().acceptInvitation(userName);
                        ImManagerHolder.getInstance().addFriend(userName);
                        // Looks the stored message up again by user name instead of using the
                        // row's object, then sets status 6 so the row shows the accepted text.
                        FriendInvite message = InviteManager.getInstance().getMessage(getHostActivity(),userName);
                        message.status = 6;
                        InviteManager.getInstance().saveMessages(getHostActivity());
                        // The flag is set before the broadcast, so the UI-thread block below sees
                        // success.
                        operationSucceeded = true;
                        InviteManager.getInstance().sendBroadcast(context, message, "action_contact_changed");
                    } catch (HyphenateException e) {
                        e.printStackTrace();
                        operationSucceeded = false;
                    }
                    // Dialogs may only be changed on the main thread, so the result is handed back
                    // there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The dialog may already be gone, for example if onDestroy dismissed
                            // it.
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            // isDestroyed keeps the alert from being shown on a window that no
                            // longer exists.
                            if (!operationSucceeded && !isDestroyed()) {
                                (new AlertDialog.Builder(context)).setMessage("操作失败，请检查网络！").setPositiveButton("知道了", null).create().show();
                            }
                        }
                    });
                }
            })).start();
        }
    };

    private View.OnClickListener declineContactListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // Same flow as the accept listener, except only declineInvitation is called and the
            // status becomes 7.
            progressDialog = ProgressDialog.show(context, null, "请稍候...", true, false);
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String userName = view.getTag().toString();
                        ImManagerHolder.getInstance().declineInvitation(userName);
                        FriendInvite message = InviteManager.getInstance().getMessage(getHostActivity(),userName);
                        message.status = 7;
                        InviteManager.getInstance().saveMessages(getHostActivity());
                        operationSucceeded = true;
                        InviteManager.getInstance().sendBroadcast(context, message, "action_contact_changed");
                    } catch (HyphenateException e) {
                        e.printStackTrace();
                        operationSucceeded = false;
                        // The exception text is saved so the alert below can append it to the
                        // failure message.
                        errorMessage = e.getMessage();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            if (!operationSucceeded && !isDestroyed()) {
                                (new AlertDialog.Builder(context)).setMessage("操作失败！" + errorMessage).setPositiveButton("知道了", null).create().show();
                            }
                        }
                    });
                }
            })).start();

        }
    };

    private View.OnClickListener acceptGroupListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // The tag is the FriendInvite itself, set in getView for status 8, so the status below
            // is changed on that object.
            final FriendInvite message = (FriendInvite) view.getTag();
            progressDialog = ProgressDialog.show(context, null, "请稍候...", true, false);
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // This call takes the applicant first and the group id second; the decline
                        // call below takes them the other way round.
                        ImManagerHolder.getInstance().acceptApplication(message.from,message.groupId);
                        // Status 9 makes the row show the "you accepted" text on the next load.
                        message.status = 9;
                        InviteManager.getInstance().saveMessages(getHostActivity());
                        InviteManager.getInstance().sendBroadcast(context, message, "action_group_changed");
                        // Here the success flag is set only after the broadcast, so an exception
                        // from the group call leaves it false.
                        operationSucceeded = true;
                    } catch (HyphenateException e) {
                        e.printStackTrace();
                        operationSucceeded = false;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            if (!operationSucceeded && !isDestroyed()) {
                                (new AlertDialog.Builder(context)).setMessage("操作失败，请检查网络！").setPositiveButton("知道了", null).create().show();
                            }
                        }
                    });
                }
            })).start();
        }
    };

    private View.OnClickListener declineGroupListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            final FriendInvite message = (FriendInvite) view.getTag();
            progressDialog = ProgressDialog.show(context, null, "请稍候...", true, false);
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Group id comes first here, then the applicant, then the reason argument.
                        ImManagerHolder.getInstance().declineApplication(message.groupId,message.from,"");
                        // Status 10 makes the row show the "you declined" text on the next load.
                        message.status = 10;
                        InviteManager.getInstance().saveMessages(getHostActivity());
                        InviteManager.getInstance().sendBroadcast(context, message, "action_group_changed");
                        operationSucceeded = true;
                    } catch (HyphenateException e) {
                        e.printStackTrace();
                        // Kept for the failure alert, which appends it the same way the contact
                        // decline listener does.
                        errorMessage = e.getMessage();
                        operationSucceeded = false;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            if (!operationSucceeded && !isDestroyed()) {
                                (new AlertDialog.Builder(context)).setMessage("操作失败！" + errorMessage).setPositiveButton("知道了", null).create().show();
                            }
                        }
                    });
                }
            })).start();
        }
    };

    /**
     * Cached row views found once per inflated row and stored in the row's tag; declineButton and
     * acceptButton are the two action buttons of pending rows.
     */
    private static class ViewHolder{
        CircleImageView avatar;
        TextView nameText;
        TextView contentText;
        TextView timeText;
        View divider;
        Button declineButton;
        Button acceptButton;
    }
}
