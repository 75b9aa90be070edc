/*
 * Thin wrapper around a Hyphenate EMChatRoom that passes only its id and name through to callers.
 */
package com.calroria.model;

import com.hyphenate.chat.EMChatRoom;

public class IMChatRoom {
    private EMChatRoom room;

    public IMChatRoom(EMChatRoom room) {
        this.room = room;
    }

    public String getId() {
        return room.getId();
    }

    public String getName() {
        return room.getName();
    }
}
