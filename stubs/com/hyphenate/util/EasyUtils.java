package com.hyphenate.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/** Stand-in for the chat SDK's helper (not the real SDK). */
public class EasyUtils {
    /** Whether the app's front task holds one activity at most (also when the system tells no tasks). */
    public static boolean isSingleActivity(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        return tasks == null || tasks.isEmpty() || tasks.get(0).numActivities <= 1;
    }
}
