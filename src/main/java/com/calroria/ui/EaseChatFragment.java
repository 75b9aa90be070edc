/*
 * A chat screen built in two steps. initView reads the arguments and wires the send button, the
 * emoji toggle, the emoji panel and, for groups, the group-info button. initData then builds the
 * ChatMessageAdapter, routes its item events to the ChatFragmentListener, and registers
 * messageListener with ImManagerHolder; onDestroy removes it again. Outgoing sends, incoming
 * messages for this conversation and message changes all lead to adapter.scheduleRefresh(). The
 * listener must be set before initData, because the row provider is read only there.
 */
package com.calroria.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.calroria.R;
import com.calroria.callback.MessageListener;
import com.calroria.chat.ImManagerHolder;
import com.calroria.model.IMMessage;
import com.calroria.model.UserInfo;
import com.calroria.ui.widget.EaseChatMessageList;
import com.calroria.ui.widget.adapter.ChatMessageAdapter;
import com.calroria.ui.widget.chatrow.ChatRowProvider;
import com.calroria.ui.widget.emojicon.EaseEmojiconMenu;
import com.calroria.ui.widget.emojicon.EaseEmojiconMenuBase;
import com.calroria.util.EaseEmojicon;
import com.calroria.util.EmojiconDefaults;
import com.calroria.util.EmojiconGroup;
import com.calroria.util.EmojiconSpanUtil;
import com.calroria.util.UserInfoLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The chat with one user (chatType 1) or a group (chatType 2) named by the "userId" argument: the
 * title bar, the message list and an input row with the emoji panel. The host hears of sends and
 * taps through ChatFragmentListener.
 */
public class EaseChatFragment extends EaseBaseFragment {

    /**
     * Callbacks into the host. Every call site checks that the listener is not null, so a host may
     * leave it unset.
     */
    public interface ChatFragmentListener {
        ChatRowProvider getChatRowProvider();

        /** Called before the message goes out, so the host can add attributes. */
        void onMessageSend(IMMessage message);

        void onAvatarClick(String userId);

        void onAvatarLongClick(String userId);

        boolean onBubbleLongClick(IMMessage message);

        void onBubbleClick(IMMessage message);

        boolean onMenuItemClick(int itemId, View view);
    }

    /**
     * May be null; every use is guarded.
     */
    private ChatFragmentListener listener;
    /**
     * The peer's user id in a single chat, or the group id when chatType is 2. It is also the key
     * that incoming messages are matched against.
     */
    private String toChatUsername;
    /**
     * Only the value 2 switches to group behaviour; 1, the default, and any other value are
     * handled as a single chat.
     */
    private int chatType;
    private EaseChatMessageList listView;
    private ChatMessageAdapter adapter;
    private EditText inputField;
    private EaseEmojiconMenu emojiconMenu;

    public void setChatFragmentListener(ChatFragmentListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ease_fragment_chat, container, false);
    }

    @Override
    protected void initView() {
        // The arguments Bundle and its "userId" entry are required. A null id would make the
        // equals call in onMessagesReceived throw.
        toChatUsername = getArguments().getString("userId");
        chatType = getArguments().getInt("chatType", 1);
        listView = (EaseChatMessageList) getView().findViewById(R.id.message_list);
        inputField = (EditText) getView().findViewById(R.id.et_sendmessage);
        emojiconMenu = (EaseEmojiconMenu) getView().findViewById(R.id.emojicon_menu);

        getView().findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = inputField.getText().toString();
                // Only an empty string is skipped, so text made of spaces is still sent. The field
                // is cleared only after the send has been issued.
                if (!TextUtils.isEmpty(text)) {
                    sendTextMessage(text, false);
                    inputField.setText("");
                }
            }
        });
        getView().findViewById(R.id.btn_emoji).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the panel between VISIBLE and GONE; the INVISIBLE state is never used.
                emojiconMenu.setVisibility(emojiconMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        List<EmojiconGroup> groups = new ArrayList<EmojiconGroup>();
        // One emoji group built from the default data, with ee_1 as its tab icon.
        groups.add(new EmojiconGroup(R.drawable.ee_1, Arrays.asList(EmojiconDefaults.getData())));
        emojiconMenu.init(groups);
        emojiconMenu.setEmojiconMenuListener(new EaseEmojiconMenuBase.EaseEmojiconMenuListener() {
            @Override
            public void onExpressionClicked(EaseEmojicon emojicon) {
                // A big expression goes out at once as its own message, marked with the
                // em_is_big_expression attribute. A normal emoji is appended to the input as a
                // spannable and waits for the send button.
                if (emojicon.getType() == EaseEmojicon.Type.BIG_EXPRESSION) {
                    sendTextMessage(emojicon.getEmojiText(), true);
                } else {
                    inputField.append(EmojiconSpanUtil.createEmojiSpannable(getActivity(), emojicon.getEmojiText()));
                }
            }

            @Override
            public void onDeleteImageClicked() {
                if (!TextUtils.isEmpty(inputField.getText())) {
                    // Sends one key-down of the Delete key, so the EditText removes whatever comes
                    // before the cursor. Nothing is sent when the field is empty.
                    inputField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                }
            }
        });

        // Group chats get a right-hand title button that opens the group info with isChatting set
        // to true.
        if (chatType == 2) {
            titleBar.setRightText("群资料");
            titleBar.setRightLayoutClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), IMGroupInfoActivity.class);
                    intent.putExtra("groupId", toChatUsername);
                    intent.putExtra("isChatting", true);
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    protected void initData() {
        // The raw id is shown as the title until the loader answers. The callback ignores a null
        // result, an empty nickname and a null titleBar.
        titleBar.setTitle(toChatUsername);
        UserInfoLoader.getInstance().loadUserInfo(getActivity(), toChatUsername, new UserInfoLoader.UserInfoCallback() {
            @Override
            public void onUserInfo(int position, UserInfo userInfo) {
                if (userInfo != null && !TextUtils.isEmpty(userInfo.nickname) && titleBar != null) {
                    titleBar.setTitle(userInfo.nickname);
                }
            }
        });

        adapter = new ChatMessageAdapter(getActivity(), toChatUsername, chatType, listView);
        adapter.setShowAvatar(true);
        if (listener != null) {
            // The provider is read only once here; a listener set after initData does not change
            // how rows are drawn.
            adapter.setChatRowProvider(listener.getChatRowProvider());
        }
        adapter.setItemListener(new EaseChatMessageList.ItemEventListener() {
            @Override
            public boolean onBubbleClick(IMMessage message) {
                if (listener != null) {
                    listener.onBubbleClick(message);
                }
                // Always returns false, whatever the host does.
                return false;
            }

            @Override
            public void onBubbleLongClick(IMMessage message) {
                if (listener != null) {
                    listener.onBubbleLongClick(message);
                }
            }

            @Override
            public void onUserAvatarClick(String username) {
                if (listener != null) {
                    listener.onAvatarClick(username);
                }
            }

            @Override
            public void onUserAvatarLongClick(String username) {
                if (listener != null) {
                    listener.onAvatarLongClick(username);
                }
            }
        });
        // The order matters: the adapter is attached and refreshed before messageListener is
        // registered, so the listener's refreshes only ever reach an adapter that exists.
        listView.setAdapter(adapter);
        adapter.scheduleRefresh();
        ImManagerHolder.getInstance().addMessageListener(messageListener);
    }

    private void sendTextMessage(String text, boolean bigExpression) {
        // The message is addressed to toChatUsername. Only chatType 2 switches it to GroupChat;
        // every other value keeps the chat type set by createTextMessage.
        IMMessage message = IMMessage.createTextMessage(text, toChatUsername);
        if (bigExpression) {
            message.setBooleanAttribute("em_is_big_expression", true);
        }
        if (chatType == 2) {
            message.setChatType(IMMessage.IMChatType.GroupChat);
        }
        // The host sees the message before it is sent, so any attributes it adds go out with it.
        if (listener != null) {
            listener.onMessageSend(message);
        }
        ImManagerHolder.getInstance().sendMessage(message);
        // Refreshes right after handing the message off, without waiting for a send result.
        adapter.scheduleRefresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in initData.
        ImManagerHolder.getInstance().removeMessageListener(messageListener);
    }

    private MessageListener messageListener = new MessageListener() {
        @Override
        public void onMessagesReceived(List<IMMessage> list) {
            for (IMMessage message : list) {
                // For a single chat the conversation is keyed by the sender; for a group it is
                // keyed by the recipient, which is the group id. Example: a message from "bob" to
                // group "g1" matches when toChatUsername is "g1".
                String conversationId = message.getChatType() == IMMessage.IMChatType.Chat ? message.getFrom() : message.getTo();
                if (toChatUsername.equals(conversationId)) {
                    adapter.scheduleRefresh();
                    // One refresh covers the whole batch, so the loop stops at the first match.
                    return;
                }
            }
        }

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
            // Refreshes on any change, without checking which conversation it belongs to.
            adapter.scheduleRefresh();
        }
    };
}
