/*
 * Fills a chat row for a voice message with one text line: the summary, a space, the length and a
 * closing double quote.
 */
package com.calroria.ui.widget.chatrow;

import android.content.Context;

import com.calroria.model.IMMessage;
import com.calroria.model.IMVoiceMessageBody;
import com.calroria.ui.widget.EaseChatRow;
import com.calroria.ui.widget.adapter.ChatMessageAdapter;
import com.calroria.util.MessageUtils;
import com.hyphenate.chat.EMVoiceMessageBody;

/** A 语音 message, shown by its summary and its length in seconds. */
public class EaseChatRowVoice extends EaseChatRow {

    public EaseChatRowVoice(Context context, IMMessage message, int position, ChatMessageAdapter adapter) {
        super(context, message, position, adapter);
    }

    @Override
    protected void onSetUpView() {
        imageView.setVisibility(GONE);
        // The body is cast to the voice type, so this row must only be built for voice messages; a
        // 5-second clip reads as the summary followed by 5".
        contentView.setText(MessageUtils.getMessageDigest(message, context) + " "
                + new IMVoiceMessageBody((EMVoiceMessageBody) message.getMessage().getBody()).getLength() + "\"");
    }
}
