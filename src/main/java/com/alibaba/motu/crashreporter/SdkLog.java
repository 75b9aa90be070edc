/*
 * Static wrappers that send SDK messages to Android's Log at debug, info, warning or error level,
 * all under one fixed tag.
 */
package com.alibaba.motu.crashreporter;

import android.util.Log;

public class SdkLog {

	public static void d(String msg) {
		Log.d("MotuCrashSDK", msg);
	}

	public static void i(String msg) {
		Log.i("MotuCrashSDK", msg);
	}

	public static void w(String msg, Throwable thr) {
		Log.w("MotuCrashSDK", msg, thr);
	}


	public static void e(String msg) {
		Log.e("MotuCrashSDK", msg);
	}


	public static void e(String msg, Throwable e) {
		Log.e("MotuCrashSDK", msg, e);
	}

}
