package com.hyphenate;

/** Stand-in for the chat SDK (not the real SDK): the session's connection to the chat server. Codes: 2 network lost,
 *  206 logged in elsewhere, 207 account removed (the last two end the session). */
public interface EMConnectionListener {
    void onConnected();

    void onDisconnected(int code);
}
