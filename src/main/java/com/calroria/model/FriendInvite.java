/*
 * A holder with public fields and no constructor. Until the creator assigns them, strings are
 * null, time and status are 0, and read is false; status 0 matches none of the documented codes.
 */
package com.calroria.model;

/**
 * A friend or group notice. status: 1 request refused, 2 request accepted, 3 friend request
 * received, 4 no longer friends, 5 became friends, 6/7 request accepted/declined here, 8 group
 * application received, 9/10 application accepted/declined here, 11/12 own application
 * declined/accepted, 13 removed from a group, 14 group dissolved, 15 invited into a group.
 */
public class FriendInvite {
    public String avatar;
    public String name;
    public String reason;
    public String from;
    public String operatorName;
    public String groupId;
    public long time;
    public int status;
    /**
     * Starts as false, so a new notice counts as unread.
     */
    public boolean read;
}
