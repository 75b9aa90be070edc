package com.hyphenate.chat;

/** Stand-in for the chat SDK (not the real SDK, see EMClient): a public group's id and name, as listed. */
public class EMGroupInfo {
    private final String groupId;
    private final String groupName;

    EMGroupInfo(String groupId, String groupName) {
        this.groupId = groupId;
        this.groupName = groupName;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }
}
