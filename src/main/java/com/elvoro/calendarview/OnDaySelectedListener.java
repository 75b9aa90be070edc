package com.elvoro.calendarview;

/**
 * This listener may be attached to {@link CalendarView} instance.
 *
 */
public interface OnDaySelectedListener {
	/**
	 * Called when some day is selected.
	 * @param selectedDay Currently selected {@code CalendarDay}.
	 */
	void onDaySelected(CalendarGridAdapter.CalendarDay selectedDay);
}
