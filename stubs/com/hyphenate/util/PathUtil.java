package com.hyphenate.util;

import android.content.Context;

import java.io.File;

/** Stand-in for the chat SDK's helper (not the real SDK): the folders where message images and voices are kept,
 *  under the app's files folder (made by EMClient.init). */
public class PathUtil {
    private static PathUtil instance;
    private File imagePath;
    private File voicePath;

    public static synchronized PathUtil getInstance() {
        if (instance == null) {
            instance = new PathUtil();
        }
        return instance;
    }

    public void initDirs(Context context) {
        imagePath = new File(context.getFilesDir(), "chat/image");
        voicePath = new File(context.getFilesDir(), "chat/voice");
        imagePath.mkdirs();
        voicePath.mkdirs();
    }

    public File getImagePath() {
        return imagePath;
    }

    public File getVoicePath() {
        return voicePath;
    }
}
