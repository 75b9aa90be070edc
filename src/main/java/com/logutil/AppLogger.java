/*
 * Thin wrapper over android.util.Log in which log and debug share one flag check and info skips
 * it.
 */
package com.logutil;

import android.util.Log;

/**
 * The app's log: log and debug lines show only while debug is on (a debuggable build); info always shows.
 */
public class AppLogger {

    public static boolean debug = false;

    public static void log(String tag, String msg) {
        if (debug) {
            // String.valueOf turns a null msg into the text "null".
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void debug(String tag, String msg) {
        log(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }
}
