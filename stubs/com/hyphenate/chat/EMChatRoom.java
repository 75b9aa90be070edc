package com.hyphenate.chat;

/** Stand-in for the chat SDK (not the real SDK, see EMClient): a chat room. */
public class EMChatRoom {
    private final String id;
    private final String name;

    EMChatRoom(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
