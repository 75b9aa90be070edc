/*
 * Fills a chat row for a text message with the message text, and hides the image view.
 */
package com.calroria.ui.widget.chatrow;

import android.content.Context;

import com.calroria.model.IMMessage;
import com.calroria.ui.widget.EaseChatRow;
import com.calroria.ui.widget.adapter.ChatMessageAdapter;
import com.calroria.util.EmojiconSpanUtil;
import com.calroria.util.MessageUtils;

/** A text message, its emoji texts drawn as images. */
public class EaseChatRowText extends EaseChatRow {

    public EaseChatRowText(Context context, IMMessage message, int position, ChatMessageAdapter adapter) {
        super(context, message, position, adapter);
    }

    @Override
    protected void onSetUpView() {
        imageView.setVisibility(GONE);
        contentView.setVisibility(VISIBLE);
        // For a text message the digest is the message's own text; the span utility then turns
        // emoji texts such as "[微笑]" into their images.
        contentView.setText(EmojiconSpanUtil.createEmojiSpannable(context, MessageUtils.getMessageDigest(message, context)));
    }
}
