/*
 * A plain ListView for chat messages; it adds only the ItemEventListener contract that EaseChatRow
 * calls when bubbles and avatars are tapped or long-pressed.
 */
package com.calroria.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.calroria.model.IMMessage;

/**
 * The chat's message list; its rows report taps through ItemEventListener.
 */
public class EaseChatMessageList extends ListView {

    public interface ItemEventListener {
        /** true when the tap was handled. */
        boolean onBubbleClick(IMMessage message);

        void onBubbleLongClick(IMMessage message);

        /**
         * Both avatar callbacks receive the message sender's id.
         */
        void onUserAvatarClick(String username);

        void onUserAvatarLongClick(String username);
    }

    public EaseChatMessageList(Context context) {
        super(context);
    }

    public EaseChatMessageList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
