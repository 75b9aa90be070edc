package com.hyphenate;

/** Stand-in for the chat SDK (not the real SDK): group applications and group changes from the chat server. */
public interface EMGroupChangeListener {
    void onApplicationReceived(String groupId, String groupName, String applicant, String reason);

    void onApplicationAccepted(String groupId, String groupName, String accepter);

    void onApplicationDeclined(String groupId, String groupName, String decliner, String reason);

    void onUserRemoved(String groupId, String groupName);

    void onGroupDestroyed(String groupId, String groupName);
}
