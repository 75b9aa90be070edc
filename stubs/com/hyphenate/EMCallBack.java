package com.hyphenate;

/** Stand-in for the chat SDK (not the real SDK, see stubs/com/hyphenate/chat/EMClient): an operation's outcome. */
public interface EMCallBack {
    void onSuccess();

    void onError(int code, String error);

    void onProgress(int progress, String status);
}
