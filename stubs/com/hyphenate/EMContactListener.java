package com.hyphenate;

/** Stand-in for the chat SDK (not the real SDK): friend invitations and contact changes from the chat server. */
public interface EMContactListener {
    void onContactInvited(String username, String reason);

    void onContactAdded(String username);

    void onContactDeleted(String username);

    void onFriendRequestAccepted(String username);

    void onFriendRequestDeclined(String username);
}
