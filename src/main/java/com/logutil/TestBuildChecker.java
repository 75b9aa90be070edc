/*
 * Only the presence of the edIp0 key in the server_ip preferences counts; its value is never read.
 */
package com.logutil;

import android.content.Context;

/**
 * A LAN test build is one whose server address was entered on the server-ip screen (prefs "server_ip").
 */
public class TestBuildChecker {

    public static boolean isTestBuild(Context context) {
        return context.getSharedPreferences("server_ip", Context.MODE_PRIVATE).contains("edIp0");
    }
}
