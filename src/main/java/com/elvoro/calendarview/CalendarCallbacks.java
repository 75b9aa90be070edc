/*
 * Holds the calendar's callback interfaces; the private constructor keeps the class from being
 * instantiated.
 */
package com.elvoro.calendarview;

/**
 * Callbacks of the calendar views.
 */
public final class CalendarCallbacks {
	private CalendarCallbacks() {
	}

	/** A day was picked; monthOfYear is 0-based. */
	public interface OnDateSetListener {
		void onDateSet(CalendarView view, int year, int monthOfYear, int dayOfMonth);
	}
}
