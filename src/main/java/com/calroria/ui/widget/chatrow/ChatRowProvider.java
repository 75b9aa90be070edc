/*
 * Contract through which custom message rows are plugged in: a count of extra kinds, the kind for
 * a message, and the row itself.
 */
package com.calroria.ui.widget.chatrow;

import android.widget.BaseAdapter;

import com.calroria.model.IMMessage;
import com.calroria.ui.widget.EaseChatRow;

/**
 * Supplies rows for message kinds of its own. Types are numbered from 1; 0 and null leave the
 * message to the built-in rows.
 */
public interface ChatRowProvider {
    int getCustomChatRowTypeCount();

    int getCustomChatRowType(IMMessage message);

    EaseChatRow createChatRow(IMMessage message, int position, BaseAdapter adapter);
}
