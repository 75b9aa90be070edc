/*
 * Holds the single listener that the emoji panel reports to; a subclass builds the panel and calls
 * this listener.
 */
package com.calroria.ui.widget.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.calroria.util.EaseEmojicon;

/**
 * Base of the emoji panel: holds the listener told of a chosen emoji or the delete key.
 */
public abstract class EaseEmojiconMenuBase extends LinearLayout {

    public interface EaseEmojiconMenuListener {
        void onExpressionClicked(EaseEmojicon emojicon);

        void onDeleteImageClicked();
    }

    /**
     * This is null until setEmojiconMenuListener is called, so users must check it first; setting
     * it again replaces the earlier listener.
     */
    protected EaseEmojiconMenuListener listener;

    public EaseEmojiconMenuBase(Context context) {
        super(context);
    }

    public EaseEmojiconMenuBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEmojiconMenuListener(EaseEmojiconMenuListener listener) {
        this.listener = listener;
    }
}
