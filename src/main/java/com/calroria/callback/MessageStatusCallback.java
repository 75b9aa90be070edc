package com.calroria.callback;

import com.hyphenate.EMCallBack;

/**
 * The app's name for the SDK's listener of the outcome of sending a message.
 */
public interface MessageStatusCallback extends EMCallBack {
}
