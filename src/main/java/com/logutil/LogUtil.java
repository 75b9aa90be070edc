/*
 * Forwards every line to AppLogger.log, so nothing appears unless debug is on.
 */
package com.logutil;

/**
 * Log lines of the hybrid package service, written through AppLogger.
 */
public class LogUtil {

    public static void log(String tag, String msg) {
        AppLogger.log(tag, msg);
    }
}
