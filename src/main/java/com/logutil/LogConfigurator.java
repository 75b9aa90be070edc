/*
 * Returns the application's package name; init only logs the tag and that name through AppLogger.
 */
package com.logutil;

import android.content.Context;

/**
 * Names the package that broadcasts carry as their sender.
 */
public class LogConfigurator {

    public static void init(Context context, String logTag) {
        AppLogger.log("LogConfigurator", "init " + logTag + " for " + getPackageName(context));
    }

    public static String getPackageName(Context context) {
        return context.getApplicationContext().getPackageName();
    }
}
