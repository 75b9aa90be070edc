/*
 * A holder with public fields and no logic; nickname and avatarUrl stay null until a loader sets
 * them.
 */
package com.calroria.model;

/**
 * A chat user's (or group's) display data as loaded by UserInfoLoader and kept by UserInfoCache.
 */
public class UserInfo {
    /** The chat id (hxid). */
    public String id;
    public String nickname;
    public String avatarUrl;
    /** When the data was last loaded, in ms; 0 when never. */
    public long updateTime;
}
