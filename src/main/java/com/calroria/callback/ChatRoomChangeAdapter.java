/*
 * An abstract base for the SDK chat-room change listener, adding no behavior.
 */
package com.calroria.callback;

import com.hyphenate.EMChatRoomChangeListener;

abstract public class ChatRoomChangeAdapter implements EMChatRoomChangeListener {
}
