/*
 * Reads id and name from the wrapped EMGroupInfo on every call; a null info makes both getters
 * throw.
 */
package com.calroria.model;

import com.hyphenate.chat.EMGroupInfo;

/**
 * A public group as listed by the server: its id and name.
 */
public class IMGroupInfo {
    private EMGroupInfo info;

    public IMGroupInfo(EMGroupInfo info) {
        this.info = info;
    }

    public String getId() {
        return info.getGroupId();
    }

    public String getName() {
        return info.getGroupName();
    }
}
