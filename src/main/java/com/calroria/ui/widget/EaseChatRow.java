/*
 * Base view for one chat message. The constructor inflates the received or sent layout by the
 * message's direction and looks up the shared child views; setUpView then binds a message in a
 * fixed order: the common parts (time, nickname, avatar, bubble background), then the subclass's
 * onSetUpView, and finally the tap handlers. The adapter is read for the previous message and,
 * when it is a ChatMessageAdapter, for the avatar and bubble options.
 */
package com.calroria.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calroria.R;
import com.calroria.model.IMMessage;
import com.calroria.ui.widget.adapter.ChatMessageAdapter;
import com.calroria.util.DateUtils;

import net.tsz.afinal.FinalBitmap;

/**
 * One message row: the time (when 5 minutes or more passed since the row above), the sender's
 * avatar and nickname (from the message's "portrait" and "nickname" attributes) and a bubble whose
 * content the subclass fills in onSetUpView.
 */
public abstract class EaseChatRow extends LinearLayout {
    /**
     * Five minutes in milliseconds, 300000, compared against differences of getMsgTime values.
     */
    private static final long TIME_GAP = 5 * 60 * 1000;

    protected Context context;
    protected IMMessage message;
    protected int position;
    protected BaseAdapter adapter;
    protected EaseChatMessageList.ItemEventListener itemClickListener;

    protected TextView timeStampView;
    protected ImageView userAvatarView;
    protected TextView userNickView;
    protected View bubbleLayout;
    protected ImageView imageView;
    protected TextView contentView;

    public EaseChatRow(Context context, IMMessage message, int position, BaseAdapter adapter) {
        super(context);
        this.context = context;
        this.message = message;
        this.position = position;
        this.adapter = adapter;
        // The layout is picked once here by direction; setUpView does not inflate again.
        LayoutInflater.from(context).inflate(message.getDirect() == IMMessage.IMDirect.RECEIVE
                ? R.layout.ease_row_received_message : R.layout.ease_row_sent_message, this);
        timeStampView = (TextView) findViewById(R.id.timestamp);
        userAvatarView = (ImageView) findViewById(R.id.iv_userhead);
        userNickView = (TextView) findViewById(R.id.tv_userid);
        bubbleLayout = findViewById(R.id.bubble);
        imageView = (ImageView) findViewById(R.id.image);
        contentView = (TextView) findViewById(R.id.tv_chatcontent);
    }

    /**
     * Fields are updated before binding because the click handlers read message and
     * itemClickListener when the tap happens, not when they are set.
     */
    public void setUpView(IMMessage message, int position, EaseChatMessageList.ItemEventListener itemClickListener) {
        this.message = message;
        this.position = position;
        this.itemClickListener = itemClickListener;
        setUpBaseView();
        onSetUpView();
        setClickListeners();
    }

    private void setUpBaseView() {
        // Assumes the adapter's items are IMMessage; the first row has no previous message and
        // always shows its time.
        IMMessage previous = position > 0 ? (IMMessage) adapter.getItem(position - 1) : null;
        // Example: previous at 100000 ms and this one at 399999 ms differ by 299999, so the time
        // is hidden; at 400000 the gap reaches 300000 and it shows.
        if (previous == null || message.getMsgTime() - previous.getMsgTime() >= TIME_GAP) {
            timeStampView.setText(DateUtils.formatTime(context, message.getMsgTime()));
            timeStampView.setVisibility(VISIBLE);
        } else {
            timeStampView.setVisibility(GONE);
        }
        boolean received = message.getDirect() == IMMessage.IMDirect.RECEIVE;
        // Falls back to the sender id when the message has no nickname attribute.
        userNickView.setText(message.getStringAttribute("nickname", message.getFrom()));
        userNickView.setVisibility(received ? VISIBLE : GONE);

        ChatMessageAdapter chatAdapter = adapter instanceof ChatMessageAdapter ? (ChatMessageAdapter) adapter : null;
        // Any adapter other than ChatMessageAdapter always shows the avatar.
        userAvatarView.setVisibility(chatAdapter == null || chatAdapter.isShowAvatar() ? VISIBLE : GONE);
        // Resetting to the default first keeps a rebound row from showing the previous sender's
        // picture while the portrait loads, or when it has none.
        userAvatarView.setImageResource(R.drawable.ease_default_avatar);
        String portrait = message.getStringAttribute("portrait", "");
        if (!TextUtils.isEmpty(portrait)) {
            FinalBitmap.create(context).display(userAvatarView, portrait);
        }
        // The layout's own bubble background stays unless the adapter supplies one for this
        // direction.
        if (chatAdapter != null) {
            if (received && chatAdapter.getReceiveBubble() != null) {
                bubbleLayout.setBackgroundDrawable(chatAdapter.getReceiveBubble());
            } else if (!received && chatAdapter.getSendBubble() != null) {
                bubbleLayout.setBackgroundDrawable(chatAdapter.getSendBubble());
            }
        }
    }

    private void setClickListeners() {
        bubbleLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener gets the tap first; the row's own onBubbleClick runs only with no
                // listener or when it returns false.
                if (itemClickListener == null || !itemClickListener.onBubbleClick(message)) {
                    onBubbleClick();
                }
            }
        });
        bubbleLayout.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onBubbleLongClick(message);
                }
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });
        userAvatarView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    // Avatar callbacks receive the sender id, not the message.
                    itemClickListener.onUserAvatarClick(message.getFrom());
                }
            }
        });
        userAvatarView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onUserAvatarLongClick(message.getFrom());
                }
                return true;
            }
        });
    }

    /** Fills the bubble from message. */
    protected abstract void onSetUpView();

    /** What a tap on the bubble does when the listener leaves it. */
    protected void onBubbleClick() {
    }
}
