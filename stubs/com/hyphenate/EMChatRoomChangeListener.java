package com.hyphenate;

/** Stand-in for the chat SDK (not the real SDK): members entering and leaving a chat room the user is in. */
public interface EMChatRoomChangeListener {
    /**
     * Only two callbacks are declared, while the SDK's listener has more, such as
     * onChatRoomDestroyed.
     */
    void onMemberJoined(String roomId, String participant);

    void onMemberExited(String roomId, String roomName, String participant);
}
