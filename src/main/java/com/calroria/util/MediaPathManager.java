/*
 * Lazily created singleton that returns the chat SDK's voice and image directories as absolute
 * path strings, read from PathUtil on every call rather than cached.
 */
package com.calroria.util;

import com.hyphenate.util.PathUtil;

public class MediaPathManager {

    private static MediaPathManager instance;

    public static synchronized MediaPathManager getInstance() {
        if (instance == null) {
            instance = new MediaPathManager();
        }
        return instance;
    }

    public String getVoicePath() {
        return PathUtil.getInstance().getVoicePath().getAbsolutePath();
    }

    public String getImagePath() {
        return PathUtil.getInstance().getImagePath().getAbsolutePath();
    }

}
