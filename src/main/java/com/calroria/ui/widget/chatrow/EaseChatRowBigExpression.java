/*
 * Text row variant that looks up the message text in EmojiconDefaults and, when found, replaces
 * the text with the emoji's large image.
 */
package com.calroria.ui.widget.chatrow;

import android.content.Context;

import com.calroria.model.IMMessage;
import com.calroria.ui.widget.adapter.ChatMessageAdapter;
import com.calroria.util.EaseEmojicon;
import com.calroria.util.EmojiconDefaults;
import com.calroria.util.MessageUtils;

/** A big expression: the emoji named by the message text, drawn large; unknown ones as text. */
public class EaseChatRowBigExpression extends EaseChatRowText {

    public EaseChatRowBigExpression(Context context, IMMessage message, int position, ChatMessageAdapter adapter) {
        super(context, message, position, adapter);
    }

    @Override
    protected void onSetUpView() {
        // The digest is the key; an unmatched one falls back to the text row's own rendering.
        EaseEmojicon emojicon = EmojiconDefaults.find(MessageUtils.getMessageDigest(message, context));
        if (emojicon == null) {
            super.onSetUpView();
            return;
        }
        // Both visibilities are set so the image replaces the text completely.
        contentView.setVisibility(GONE);
        imageView.setVisibility(VISIBLE);
        imageView.setImageResource(emojicon.getIcon());
    }
}
