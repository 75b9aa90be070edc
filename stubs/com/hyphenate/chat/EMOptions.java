package com.hyphenate.chat;

/** Stand-in for the chat SDK (not the real SDK, see EMClient): how the SDK is set up. */
public class EMOptions {
    /**
     * Only auto-login is held here, while the SDK's EMOptions has many more settings.
     */
    private boolean autoLogin = true;

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    public boolean getAutoLogin() {
        return autoLogin;
    }
}
