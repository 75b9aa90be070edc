/*
 * Holds one EMMessageBody and exposes it as a typed view. The cast is done on each call, so
 * nothing is checked at construction.
 */
package com.calroria.model;

import com.hyphenate.chat.EMMessageBody;
import com.hyphenate.chat.EMTextMessageBody;

/**
 * Wraps a message's body.
 */
public class IMMessageBody {
    private EMMessageBody body;

    public IMMessageBody(EMMessageBody body) {
        this.body = body;
    }

    /** The body of a TXT message; any other type throws ClassCastException. */
    public EMTextMessageBody getTextBody() {
        return (EMTextMessageBody) body;
    }
}
