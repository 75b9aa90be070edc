/*
 * Installs itself once as the default handler for uncaught exceptions. init records the app
 * context and the handler it replaces. On a crash, uncaughtException writes a report through save
 * and then passes the crash on.
 */
package com.emailcrash;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps a report of each uncaught crash in the app's files (files/crash/), then hands the crash on to the handler
 * that was there before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final CrashHandler instance = new CrashHandler();
    private Context context;
    private Thread.UncaughtExceptionHandler previous;

    public static CrashHandler getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // This is skipped when the handler is already installed, so a second init does not store
        // itself as previous, which would make it call itself forever.
        if (current != this) {
            previous = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        // The report is written before the crash is passed on, since the previous handler may end
        // the process.
        save(thread.getName(), e);
        if (previous != null) {
            previous.uncaughtException(thread, e);
        }
    }

    /** Writes one report file; returns it, or null before init or when it can't be written. */
    File save(String where, Throwable e) {
        if (context == null) {
            return null;
        }
        File dir = new File(context.getFilesDir(), "crash");
        Date now = new Date();
        // Files are named by local time to the millisecond, so two crashes in the same second get
        // separate files.
        File file = new File(dir, "crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(now) + ".txt");
        try {
            // The result of mkdirs is not checked; if the folder can't be made, opening the writer
            // fails and save returns null.
            dir.mkdirs();
            PrintWriter out = new PrintWriter(new FileWriter(file));
            out.println("time: " + now);
            out.println("thread: " + where);
            out.println("app: " + context.getPackageName());
            out.println("device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
            e.printStackTrace(out);
            out.close();
            return file;
        } catch (Exception io) {
            return null;
        }
    }
}
