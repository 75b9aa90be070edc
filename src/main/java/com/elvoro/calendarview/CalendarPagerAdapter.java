/*
 * Supplies month pages to CalendarView's pager and keeps every live page in step with the shared
 * settings. month is the month shown at page START, and monthAt offsets it by the page index. Each
 * setter stores its value and rebinds all pages held in pages, so changes show without recreating
 * views.
 */
package com.elvoro.calendarview;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Calendar;

/**
 * Months for CalendarView's pager: page 499 of 998 shows month, every other page the month that
 * many pages away. Holds the selected day, the range and the listener, and hands them to each page.
 */
public class CalendarPagerAdapter extends PagerAdapter {
	private static final int COUNT = 998;
	static final int START = 499;

	private final LayoutInflater inflater;
	private final ViewPager pager;
	/**
	 * Holds the live pages by position: filled in instantiateItem, emptied in destroyItem and
	 * walked by bindAll.
	 */
	private final SparseArray<CalendarMonthView> pages = new SparseArray<CalendarMonthView>();

	private Calendar month = Calendar.getInstance();
	private Calendar currentDay;
	private Calendar beforeDeadline;
	private Calendar afterDeadline;
	private OnDaySelectedListener listener;

	public CalendarPagerAdapter(LayoutInflater inflater, ViewPager pager) {
		this.inflater = inflater;
		this.pager = pager;
		// month is pinned to day 1, so every page's month starts on its first day.
		month.set(Calendar.DAY_OF_MONTH, 1);
	}

	@Override
	public int getCount() {
		return COUNT;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		CalendarMonthView page = (CalendarMonthView)inflater.inflate(R.layout.calendar_month, container, false);
		bind(page, position);
		pages.put(position, page);
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View)object);
		pages.remove(position);
	}

	private Calendar monthAt(int position) {
		Calendar result = (Calendar)month.clone();
		// Page 500 shows the month after month and page 498 the one before; the ends, pages 0 and
		// 997, lie 499 months back and 498 months ahead.
		result.add(Calendar.MONTH, position - START);
		return result;
	}

	private void bind(CalendarMonthView page, int position) {
		page.setOnDaySelectedListener(listener);
		page.setCurrentDay(currentDay);
		page.setBeforeDeadline(beforeDeadline);
		page.setAfterDeadline(afterDeadline);
		page.setMonth(monthAt(position));
	}

	private void bindAll() {
		for (int i = 0; i < pages.size(); ++i) {
			bind(pages.valueAt(i), pages.keyAt(i));
		}
	}

	public void setOnDaySelectedListener(OnDaySelectedListener listener) {
		this.listener = listener;
		bindAll();
	}

	/** The month of the page shown. */
	public Calendar getMonth() {
		return monthAt(pager.getCurrentItem());
	}

	public void setCurrentDay(Calendar day) {
		// The day is cloned, so later changes to the caller's Calendar do not move the selection.
		currentDay = (Calendar)day.clone();
		bindAll();
	}

	/** start is the first day that may be picked, end the last. */
	public void setDeadline(Calendar start, Calendar end) {
		beforeDeadline = start;
		afterDeadline = end;
		bindAll();
	}

	/** Shows month on the page shown now. */
	public void setMonth(Calendar month) {
		this.month = (Calendar)month.clone();
		this.month.set(Calendar.DAY_OF_MONTH, 1);
		// The base is shifted so the current page shows the given month: on page 501 with March
		// given, the base becomes January, and monthAt(501) adds two months to get March.
		this.month.add(Calendar.MONTH, START - pager.getCurrentItem());
		bindAll();
	}
}
