package com.hyphenate.exceptions;

/** Stand-in for the chat SDK (not the real SDK): a failed call, with the chat server's error code (2 = network). */
public class HyphenateException extends Exception {
    private final int errorCode;

    public HyphenateException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
