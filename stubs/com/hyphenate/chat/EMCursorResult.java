package com.hyphenate.chat;

import java.util.List;

/** Stand-in for the chat SDK (not the real SDK, see EMClient): one page of a list and the cursor of the next. */
public class EMCursorResult<T> {
    private final List<T> data;
    private final String cursor;

    EMCursorResult(List<T> data, String cursor) {
        this.data = data;
        this.cursor = cursor;
    }

    public List<T> getData() {
        return data;
    }

    public String getCursor() {
        return cursor;
    }
}
