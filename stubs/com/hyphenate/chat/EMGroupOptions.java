package com.hyphenate.chat;

/** Stand-in for the chat SDK (not the real SDK, see EMClient): how a new group is open to others. */
public class EMGroupOptions {
    public enum EMGroupStyle { PrivateOnlyOwnerInvite, PrivateMemberCanInvite, PublicJoinNeedApproval, PublicOpenJoin }

    /**
     * Only the style is held here, while the SDK's options also carry a maximum member count.
     */
    public EMGroupStyle style = EMGroupStyle.PrivateOnlyOwnerInvite;
}
