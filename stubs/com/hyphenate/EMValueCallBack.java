package com.hyphenate;

/** Stand-in for the chat SDK (not the real SDK): an operation's outcome that carries a value. */
public interface EMValueCallBack<T> {
    void onSuccess(T value);

    void onError(int code, String error);
}
