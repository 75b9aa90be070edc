/*
 * Fills a chat row for an image message: the downloaded thumbnail when it is on disk, otherwise
 * the one-line text summary from MessageUtils.
 */
package com.calroria.ui.widget.chatrow;

import android.content.Context;

import com.calroria.model.IMFileMessageBody;
import com.calroria.model.IMImageMessageBody;
import com.calroria.model.IMMessage;
import com.calroria.ui.widget.EaseChatRow;
import com.calroria.ui.widget.adapter.ChatMessageAdapter;
import com.calroria.util.MessageUtils;
import com.hyphenate.chat.EMImageMessageBody;

import net.tsz.afinal.FinalBitmap;

/** A 图片 message, shown by its thumbnail once that is downloaded, by its summary until then. */
public class EaseChatRowImage extends EaseChatRow {

    public EaseChatRowImage(Context context, IMMessage message, int position, ChatMessageAdapter adapter) {
        super(context, message, position, adapter);
    }

    @Override
    protected void onSetUpView() {
        IMImageMessageBody body = new IMImageMessageBody((EMImageMessageBody) message.getMessage().getBody());
        // Both checks are needed: a finished download with no local path still falls back to the
        // summary, so the image view is never handed a null path.
        boolean shown = body.getThumbnailDownloadStatus() == IMFileMessageBody.IMDownloadStatus.SUCCESSED
                && body.getThumbnailLocalPath() != null;
        imageView.setVisibility(shown ? VISIBLE : GONE);
        contentView.setVisibility(shown ? GONE : VISIBLE);
        // This is set in both cases; when the thumbnail shows, the text view is gone and the text
        // stays out of sight.
        contentView.setText(MessageUtils.getMessageDigest(message, context));
        if (shown) {
            FinalBitmap.create(context).display(imageView, body.getThumbnailLocalPath());
        }
    }
}
