/*
 * Wraps a ViewPager of month pages, opened at CalendarPagerAdapter.START, and exposes the
 * calendar's public operations. Every listener, selected-day, deadline and month call is passed
 * straight to the pager adapter, which keeps that state, and getMonth reads the month back from
 * it.
 */
package com.elvoro.calendarview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import java.util.Calendar;

public class CalendarView extends LinearLayout {
	private ViewPager pager;
	private CalendarPagerAdapter pagerAdapter;
	
	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.calendar_view, this, true);
		
		pager = findViewById(R.id.calendar_view_pager);
		pagerAdapter = new CalendarPagerAdapter(inflater, pager);
		pager.setAdapter(pagerAdapter);
		pager.setCurrentItem(CalendarPagerAdapter.START);
	}
	
	public CalendarView(Context context) {
		this(context, null);
	}
	
	public final void setOnDaySelectedListener(OnDaySelectedListener listener) {
		pagerAdapter.setOnDaySelectedListener(listener);
	}
	
	public final Calendar getMonth() {
		return pagerAdapter.getMonth();
	}
	
	public final void setCurrentDay(Calendar day) {
		pagerAdapter.setCurrentDay(day);
	}
	
	/**
	 * CalendarViewLayout calls this with both bounds already truncated to local midnight.
	 */
	public void setDeadline(Calendar start, Calendar end) {
		pagerAdapter.setDeadline(start, end);
	}
	
	public final void setMonth(Calendar month) {
		pagerAdapter.setMonth(month);
	}
}
