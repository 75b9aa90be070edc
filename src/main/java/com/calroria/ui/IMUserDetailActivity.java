/*
 * Shows a user's profile and, depending on boolean extras, buttons to chat, add, remove or
 * blacklist that user. A missing flag reads as false and hides its button. Each server action is
 * wrapped in a confirmation dialog and runs as an Action on a worker thread, with progressDialog
 * covering the screen. Success shows a toast and closes the screen; failure shows an alert and
 * keeps it open. Remove and blacklist also broadcast action_contact_changed for this user.
 */
package com.calroria.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calroria.R;
import com.calroria.chat.ImManagerHolder;
import com.calroria.model.UserInfo;
import com.calroria.util.UserInfoLoader;
import com.hyphenate.exceptions.HyphenateException;

import net.tsz.afinal.FinalBitmap;

/**
 * A user's profile with the actions the opener allows: extras "username" and the flags
 * "canSendMsg", "canAddFriend", "canRemove", "canBlacklist".
 */
public class IMUserDetailActivity extends IMBaseActivity {
    private String username;
    /**
     * Shared by all actions and replaced on each Action.start().
     */
    private ProgressDialog progressDialog;

    /** A server call run off the main thread; success toasts ok and closes the screen. */
    private abstract class Action implements Runnable {
        /**
         * The toast text shown on success.
         */
        private final String ok;

        Action(String ok) {
            this.ok = ok;
        }

        /**
         * Throwing HyphenateException counts as failure; returning normally counts as success.
         */
        abstract void call() throws HyphenateException;

        void start() {
            // The dialog cannot be cancelled, so only the worker's callback dismisses it.
            progressDialog = ProgressDialog.show(IMUserDetailActivity.this, null, "请稍候...", true, false);
            new Thread(this).start();
        }

        @Override
        public void run() {
            boolean success;
            try {
                call();
                success = true;
            } catch (HyphenateException e) {
                e.printStackTrace();
                success = false;
            }
            // A final copy is needed to use the outcome in the UI Runnable.
            final boolean done = success;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                    if (done) {
                        Toast.makeText(IMUserDetailActivity.this, ok, Toast.LENGTH_SHORT).show();
                        // Success closes the profile; on failure the screen stays open for another
                        // try.
                        finish();
                    } else {
                        new AlertDialog.Builder(IMUserDetailActivity.this).setMessage("操作失败，请检查网络！")
                                .setPositiveButton("知道了", null).create().show();
                    }
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_im_user_detail);
        Bundle extras = getIntent().getExtras();
        // Both the extras and "username" are required; a missing Bundle throws here.
        username = extras.getString("username");

        final TextView nameView = (TextView) findViewById(R.id.tvName);
        final ImageView avatar = (ImageView) findViewById(R.id.cicImageview);
        // The raw username is shown until the loader answers; a null result leaves it unchanged.
        nameView.setText(username);
        UserInfoLoader.getInstance().loadUserInfo(this, username, new UserInfoLoader.UserInfoCallback() {
            @Override
            public void onUserInfo(int position, UserInfo userInfo) {
                if (userInfo != null) {
                    nameView.setText(userInfo.nickname);
                    FinalBitmap.create(IMUserDetailActivity.this).display(avatar, userInfo.avatarUrl);
                }
            }
        });

        // Opens a single chat (chatType 1) with this user and closes the profile.
        show(R.id.btnSendMsg, extras.getBoolean("canSendMsg"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(IMUserDetailActivity.this, IMChatActivity.class);
                intent.putExtra("chatType", 1);
                intent.putExtra("userId", username);
                startActivity(intent);
                finish();
            }
        });
        // Adding a friend sends no contact-changed broadcast.
        show(R.id.btnAddFriend, extras.getBoolean("canAddFriend"), confirm("是否添加该用户为好友？", new Action("好友请求已发送") {
            @Override
            void call() throws HyphenateException {
                ImManagerHolder.getInstance().addFriend(username);
            }
        }));
        show(R.id.btnRemove, extras.getBoolean("canRemove"), confirm("是否删除该好友？", new Action("已删除") {
            @Override
            void call() {
                // deleteContact is called without a checked exception here, so this Action reports
                // success whenever the call returns.
                ImManagerHolder.getInstance().deleteContact(username);
                // The broadcast is sent only after the server call has returned.
                notifyContactChanged();
            }
        }));
        show(R.id.btnBlacklist, extras.getBoolean("canBlacklist"), confirm("是否将该用户加入黑名单？", new Action("已加入黑名单") {
            @Override
            void call() throws HyphenateException {
                ImManagerHolder.getInstance().addToBlackList(username);
                notifyContactChanged();
            }
        }));
    }

    /**
     * The listener is attached even when the button is hidden; visibility alone decides whether it
     * can be tapped.
     */
    private void show(int id, boolean visible, View.OnClickListener listener) {
        View button = findViewById(id);
        button.setVisibility(visible ? View.VISIBLE : View.GONE);
        button.setSelected(true);
        button.setOnClickListener(listener);
    }

    /**
     * Only "确定" starts the action; "取消" just closes the dialog.
     */
    private View.OnClickListener confirm(final String question, final Action action) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(IMUserDetailActivity.this).setMessage(question)
                        .setNegativeButton("取消", null)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                action.start();
                            }
                        }).create().show();
            }
        };
    }

    /** Action 4 (no longer a friend) for this user: lists reload and a chat with the user closes. */
    private void notifyContactChanged() {
        Intent intent = new Intent("action_contact_changed");
        intent.putExtra("action", 4);
        intent.putExtra("id", username);
        // Called on the Action's worker thread; LocalBroadcastManager delivers to its receivers on
        // the main thread.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
