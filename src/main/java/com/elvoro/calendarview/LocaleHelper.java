/*
 * Checks the app's configured language; every Chinese variant has the language "zh", so all of
 * them count.
 */
package com.elvoro.calendarview;

import android.content.Context;

/**
 * Locale checks for the calendar's texts.
 */
public final class LocaleHelper {
	private LocaleHelper() {
	}

	public static boolean isChinese(Context context) {
		return "zh".equals(context.getResources().getConfiguration().locale.getLanguage());
	}
}
