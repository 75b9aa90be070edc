/*
 * Static day helpers for the month grid; they use the default time zone and locale unless a zone
 * is passed.
 */
package com.elvoro.calendarview;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Day arithmetic on Calendar for the month grid.
 */
public final class CalendarUtils {
	private CalendarUtils() {
	}

	/** Midnight of today. */
	public static Calendar today() {
		return startOfDay(Calendar.getInstance());
	}

	public static Calendar toCalendar(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar;
	}

	/** Clears the time of day of calendar and returns it. */
	public static Calendar startOfDay(Calendar calendar) {
		// This changes the passed calendar itself, so a caller that needs the original must clone
		// it first.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	/** Whether the locale's week begins on Monday. */
	public static boolean isMondayFirst() {
		// The answer follows the default locale's first day of the week.
		return Calendar.getInstance().getFirstDayOfWeek() == Calendar.MONDAY;
	}

	public static void addOneDay(Calendar calendar) {
		calendar.add(Calendar.DAY_OF_MONTH, 1);
	}

	public static boolean isWeekend(Calendar calendar) {
		int day = calendar.get(Calendar.DAY_OF_WEEK);
		return day == Calendar.SATURDAY || day == Calendar.SUNDAY;
	}

	public static boolean isSameDay(Date a, Date b) {
		Calendar x = toCalendar(a);
		Calendar y = toCalendar(b);
		// The comparison runs in the default time zone, so two instants are the same day when
		// their local year and day of year match.
		return x.get(Calendar.YEAR) == y.get(Calendar.YEAR)
				&& x.get(Calendar.DAY_OF_YEAR) == y.get(Calendar.DAY_OF_YEAR);
	}

	/** Midnight of the given day (month 0-based) in the time zone tzId. */
	public static Calendar createCalendar(int year, int month, int day, String tzId) {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(tzId));
		// clear() resets every field, time of day included, so only the date set next remains:
		// midnight in that zone.
		calendar.clear();
		calendar.set(year, month, day);
		return calendar;
	}
}
