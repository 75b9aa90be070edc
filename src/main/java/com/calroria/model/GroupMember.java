/*
 * A holder with public fields; role defaults to 0, a plain member, until it is set.
 */
package com.calroria.model;

/** A member of a group; role 2 is the owner, 1 an admin, 0 a member. */
public class GroupMember {
    public String username;
    public String nickName;
    public String avatarUrl;
    public int role;
}
