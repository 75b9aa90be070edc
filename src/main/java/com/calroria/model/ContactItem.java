/*
 * A holder with public fields, filled in by its constructor; no value is checked, so any string
 * may be null.
 */
package com.calroria.model;

/** A search result: a user or a group, and whether it is already a friend or joined. */
public class ContactItem {
    public String username;
    public String nickName;
    public String avatar;
    /**
     * Set by whoever builds the item; this class never changes it.
     */
    public boolean isFriendOrJoined;

    public ContactItem(String username, String nickName, String avatar, boolean isFriendOrJoined) {
        this.username = username;
        this.nickName = nickName;
        this.avatar = avatar;
        this.isFriendOrJoined = isFriendOrJoined;
    }
}
