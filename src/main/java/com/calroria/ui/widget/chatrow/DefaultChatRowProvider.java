/*
 * Declares zero custom kinds, puts every message at type 0 and creates no rows, so the chat list
 * always uses its built-in rows.
 */
package com.calroria.ui.widget.chatrow;

import android.content.Context;
import android.widget.BaseAdapter;

import com.calroria.model.IMMessage;
import com.calroria.ui.widget.EaseChatRow;

/** Adds no row kinds: every message uses the built-in rows. */
public class DefaultChatRowProvider implements ChatRowProvider {

    public DefaultChatRowProvider(Context context) {
    }

    @Override
    public int getCustomChatRowTypeCount() {
        return 0;
    }

    @Override
    public int getCustomChatRowType(IMMessage message) {
        return 0;
    }

    @Override
    public EaseChatRow createChatRow(IMMessage message, int position, BaseAdapter adapter) {
        // Null agrees with the type 0 returned above.
        return null;
    }
}
