/*
 * Passes a caught exception to CrashHandler's save, naming it after the current thread plus "
 * (reported)".
 */
package com.emailcrash;

/**
 * Reports a caught failure: keeps a crash report in the app's files, as CrashHandler does for uncaught ones.
 */
public class CrashReporter {

    public static void report(Exception e) {
        CrashHandler.getInstance().save(Thread.currentThread().getName() + " (reported)", e);
    }
}
