/*
 * Reads each value from the wrapped EMGroup at call time, so the answers follow whatever the SDK
 * object currently holds. A null group makes every getter throw NullPointerException. Only avatar
 * is stored here.
 */
package com.calroria.model;

import com.hyphenate.chat.EMGroup;

import java.util.List;

/**
 * Read-only view of an EMGroup; avatar is set by the screens that show it.
 */
public class GroupInfo {
    private EMGroup group;
    /**
     * Stays null until a screen assigns it.
     */
    public String avatar;

    public GroupInfo(EMGroup group) {
        this.group = group;
    }

    public String getGroupId() {
        return group.getGroupId();
    }

    public String getGroupName() {
        return group.getGroupName();
    }

    public String getDescription() {
        return group.getDescription();
    }

    public String getOwner() {
        return group.getOwner();
    }

    public List<String> getAdminList() {
        return group.getAdminList();
    }

    public boolean isAllowInvites() {
        // Maps to the SDK's isMemberAllowToInvite.
        return group.isMemberAllowToInvite();
    }

    /** Joining needs an application that the owner or an admin accepts. */
    public boolean isNeedApproval() {
        // The result comes from isMemberOnly.
        return group.isMemberOnly();
    }
}
