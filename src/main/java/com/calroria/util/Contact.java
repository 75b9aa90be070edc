/*
 * Plain holder for one friend-list row; its fields are public and are read or set directly.
 */
package com.calroria.util;

import com.calroria.callback.ActionListener;
import com.calroria.model.UserInfo;

/**
 * One row of the friend list: its icon (a drawable id or an avatar URL), its name, the user it
 * stands for (null for fixed rows), what a tap does, and an unread count.
 */
public class Contact {
    public Object icon;
    public String name;
    public UserInfo user;
    public ActionListener action;
    public int unreadCount;

    /**
     * action stays null and unreadCount stays 0 until they are set after construction.
     */
    public Contact(Object icon, String name, UserInfo user) {
        this.icon = icon;
        this.name = name;
        this.user = user;
    }
}
