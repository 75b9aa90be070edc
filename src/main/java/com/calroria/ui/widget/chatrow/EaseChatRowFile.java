/*
 * Minimal row for file messages: hides the image view and puts the message digest from
 * MessageUtils in the text view.
 */
package com.calroria.ui.widget.chatrow;

import android.content.Context;

import com.calroria.model.IMMessage;
import com.calroria.ui.widget.EaseChatRow;
import com.calroria.ui.widget.adapter.ChatMessageAdapter;
import com.calroria.util.MessageUtils;

/** A 文件 message, shown by its summary. */
public class EaseChatRowFile extends EaseChatRow {

    public EaseChatRowFile(Context context, IMMessage message, int position, ChatMessageAdapter adapter) {
        super(context, message, position, adapter);
    }

    @Override
    protected void onSetUpView() {
        // Hidden explicitly since the row layout includes an image view.
        imageView.setVisibility(GONE);
        contentView.setText(MessageUtils.getMessageDigest(message, context));
    }
}
