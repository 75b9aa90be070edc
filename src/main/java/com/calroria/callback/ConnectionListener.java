package com.calroria.callback;

import com.hyphenate.EMConnectionListener;

/**
 * The app's name for the SDK's listener of the chat server connection; 206 and 207 mean the session was ended from elsewhere.
 */
public interface ConnectionListener extends EMConnectionListener {
}
