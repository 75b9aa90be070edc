/*
 * Application object that logs its creation; on a low-memory signal it logs a warning and requests
 * garbage collection.
 */
package com.solvelio;

import android.app.Application;

import com.logutil.AppLogger;

public class HybridApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppLogger.log("AppContext", "onCreate");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        AppLogger.log("收到低内存警告", "收到低内存警告");
        System.gc();
    }
}
