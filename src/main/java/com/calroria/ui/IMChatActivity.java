/*
 * Hosts the chat screen: it adds an EaseChatFragment built from the intent extras and acts as that
 * fragment's listener. It also decorates each outgoing message with the sender's profile and a
 * push title. The current user's UserInfo arrives asynchronously from UserInfoLoader and is stored
 * in a field that onMessageSend reads. A local broadcast receiver is registered in onCreate and
 * unregistered in onDestroy. It closes the screen when the peer or group matching userId is
 * reported with certain action codes.
 */
package com.calroria.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Toast;

import com.calroria.R;
import com.calroria.chat.ImManagerHolder;
import com.calroria.model.IMMessage;
import com.calroria.model.UserInfo;
import com.calroria.ui.widget.chatrow.ChatRowProvider;
import com.calroria.ui.widget.chatrow.DefaultChatRowProvider;
import com.calroria.util.UserInfoLoader;
import com.logutil.LogConfigurator;

import org.json.JSONException;
import org.json.JSONObject;

public class IMChatActivity extends IMFragmentBaseActivity implements EaseChatFragment.ChatFragmentListener {
    /**
     * Holds the peer or group id from the "userId" extra. It serves as the groupId attribute for
     * group-style chats and as the id matched against incoming change broadcasts.
     */
    String userId;
    private EaseChatFragment chatFragment;
    private UserInfo userInfo;
    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver receiver;

    @Override
    public ChatRowProvider getChatRowProvider() {
        return new DefaultChatRowProvider(this);
    }

    /**
     * Builds a short preview for the push title. TXT messages use their text body and each media
     * type uses a fixed phrase. Any other type, such as CMD, leaves an empty string, which skips
     * the push title below.
     */
    @Override
    public void onMessageSend(IMMessage message) {
        String imBody = "";
        switch (message.getType()) {
            case TXT:
                imBody = message.getBody().getTextBody().getMessage();
                break;
            case VOICE:
                imBody = "发来一段语音";
                break;
            case IMAGE:
                imBody = "发来一张图片";
                break;
            case LOCATION:
                imBody = "发来地理位置";
                break;
            case VIDEO:
                imBody = "发来一段视频";
                break;
            case FILE:
                imBody = "发来一份文件";
                break;
        }
        // userInfo is filled in asynchronously by the loader callback in onCreate; a message sent
        // before that goes without the sender's nickname, portrait and push title.
        if (userInfo != null) {
            message.setStringAttribute("nickname", userInfo.nickname);
            message.setStringAttribute("portrait", userInfo.avatarUrl);
        }
        // A chatType extra greater than 1 marks a group-style chat, so groupId gets userId. A
        // missing extra defaults to 1 and gives an empty string. For example, chatType 2 with
        // userId g100 sets groupId to g100.
        String groupId = getIntent().getExtras().getInt("chatType", 1) > 1 ? userId : "";
        message.setStringAttribute("groupId", groupId);
        JSONObject jsonObject = new JSONObject();
        if (userInfo != null && imBody != null && !imBody.equals("")) {
            // Each bracketed token of exactly two or three characters, such as "[ab]" or "[abc]",
            // becomes the fixed placeholder "[表情]". A token like "[a]" is left as is.
            imBody = imBody.replaceAll("\\[.{2,3}\\]", "[表情]");
            try {
                // The push title is the nickname, a colon and the preview, for example
                // "Ann:hello". It is stored under em_push_title inside the em_apns_ext JSON
                // attribute.
                jsonObject.put("em_push_title", userInfo.nickname + ":" + imBody);
                message.setJsonAttribute("em_apns_ext", jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAvatarClick(String userId) {
        Intent intent = new Intent();
        intent.setAction("com.solvelio.HybridCore.HybWebView.BROAD_CAST_ACTION");
        intent.putExtra("packageName", LogConfigurator.getPackageName(IMChatActivity.this));
        intent.putExtra("key", "chat_user_img_click");
        intent.putExtra("value", userId);
        sendBroadcast(intent);
    }

    @Override
    public void onAvatarLongClick(String userId) {

    }

    @Override
    public boolean onBubbleLongClick(IMMessage message) {
        return false;
    }

    @Override
    public void onBubbleClick(IMMessage message) {

    }

    @Override
    public boolean onMenuItemClick(int itemId, View view) {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_im_chat);
        userId = getIntent().getExtras().getString("userId");
        chatFragment = new EaseChatFragment();
        chatFragment.setChatFragmentListener(this);
        // Passing the whole extras bundle gives the fragment every key this activity was started
        // with.
        chatFragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction().add(R.id.container, chatFragment).commit();
        // Loads the logged-in user's profile. On success it becomes the source of nickname and
        // portrait for outgoing messages. A null result shows a network error toast and closes the
        // screen.
        UserInfoLoader.getInstance().loadUserInfo(this, ImManagerHolder.getInstance().getCurrentUsername(), new UserInfoLoader.UserInfoCallback() {
            @Override
            public void onUserInfo(int position, UserInfo resultUserInfo) {
                if (resultUserInfo != null) {
                    userInfo = resultUserInfo;
                } else {
                    Toast.makeText(IMChatActivity.this, "网络访问失败，请检查网络", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        });

        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_contact_changed");
        filter.addAction("action_group_changed");
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("action_contact_changed")) {
                    // Only action code 4 with an id equal to userId closes the screen; other codes
                    // or ids are ignored.
                    if (intent.getIntExtra("action", 0) == 4 && userId.equals(intent.getStringExtra("id"))) {
                        finish();
                    }

                } else if (intent.getAction().equals("action_group_changed")) {
                    int action = intent.getIntExtra("action", 0);
                    // Action codes 13, 14 and 16 close the screen, again only when the broadcast
                    // id equals userId.
                    if (action == 13 || action == 14 || action == 16) {
                        if (userId.equals(intent.getStringExtra("id"))) {
                            finish();
                        }
                    }
                }
            }
        };
        broadcastManager.registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        broadcastManager.unregisterReceiver(receiver);
    }

}
