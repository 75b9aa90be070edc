/*
 * Feeds a GridView with a fixed six-week page around one month, beginning on the week's first day
 * as CalendarUtils decides, so days from the neighbouring months fill the leading and trailing
 * cells. setMonth only stores the month, and rebuildDays must run afterwards to recompute the
 * cells before getView draws them. getView colours each cell, marks today and the selected day,
 * strikes through days outside the deadlines and tags the view with its CalendarDay.
 */
package com.elvoro.calendarview;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Calendar;

public class CalendarGridAdapter extends BaseAdapter {
	/**
	 * The date is cloned on construction, so advancing the shared calendar in rebuildDays leaves
	 * earlier cells untouched; equality and hashing use the date alone.
	 */
	public class CalendarDay {
		private Calendar date;
		private String text;
		
		public CalendarDay(Calendar calendar, String text) {
			this.text = text;
			this.date = (Calendar)calendar.clone();
		}
		
		public final String getText() {
			return text;
		}
		
		public final Calendar getDate() {
			return date;
		}
		
		
		@Override
		public final boolean equals(Object o) {
			if (this == o) {
				return true;
			} else if (o instanceof CalendarDay) {
				CalendarDay other = (CalendarDay)o;
				return date.equals(other.date) && (date == null ? other.date == null : date.equals(other.date));
			} else {
				return false;
			}
		}
		
		@Override
		public final int hashCode() {
			return date.hashCode();
		}		
	}
	
	private CalendarDay[] days;
	private Context context;
	private Calendar month;
	private Calendar today = CalendarUtils.today();




	private Calendar beforeDeadline;
	private Calendar afterDeadline;
	private Calendar selectedDay;
	
	protected CalendarGridAdapter(Context context, Calendar month) {
		this.month = (Calendar)month.clone();
		this.context = context;
		// Only the month matters to the grid, so the day is pinned to the 1st.
		this.month.set(Calendar.DAY_OF_MONTH, 1);
		rebuildDays();
	}
	
	public final void rebuildDays() {
		Calendar calendar = CalendarUtils.startOfDay(CalendarUtils.toCalendar(month.getTime()));
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		int firstDay = calendar.get(Calendar.DAY_OF_WEEK);

		// firstDay becomes the number of leading days from the previous month. Sunday-first maps
		// DAY_OF_WEEK 1..7 to 0..6, while Monday-first maps Monday (2) to 0 and Sunday (1) to 6. A
		// month starting on Wednesday (4) gets 3 leading days, or 2 with Monday first.
		if (CalendarUtils.isMondayFirst()) {
			if (firstDay == Calendar.SUNDAY) firstDay = 6;
			else firstDay -= 2;
		} else {
			--firstDay;
		}

		calendar.add(Calendar.DAY_OF_MONTH, -firstDay);

		// 6 rows of 7 cells fit any month: at most 6 leading days plus 31 days is 37.
		days = new CalendarDay[42];
		for (int i = 0; i < days.length; ++i) {
			days[i] = new CalendarDay(calendar, "" + calendar.get(Calendar.DAY_OF_MONTH));
			CalendarUtils.addOneDay(calendar);
		}
	}

	//设置最后天范围
	public void setAfterDeadline(Calendar date) {
		this.afterDeadline = date;
	}

	public void setBeforeDeadline(Calendar date) {
		this.beforeDeadline = date;
	}
	
	public void setSelectedDay(Calendar calendar) {
		this.selectedDay = calendar;
	}

	public final void setMonth(Calendar month) {
		this.month = (Calendar)month.clone();
	}
	
	@Override
	public int getCount() {
		return days.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CalendarDay day = days[position];
		
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.calendar_item, null);
		}

		TextView date = convertView.findViewById(R.id.date);
		
		boolean isCurrentMonth = day.getDate().get(Calendar.MONTH) == month.get(Calendar.MONTH);

		date.setTextColor(context.getResources().getColor(isCurrentMonth ? 
			R.color.calendar_font_color : R.color.calendar_secondary_font_color));

		if (CalendarUtils.isWeekend(day.getDate())) {
			date.setTextColor(context.getResources().getColor(isCurrentMonth ? 
					R.color.calendar_weekend_font_color : R.color.calendar_secondary_weekend_font_color));
		}
		// Today's style wins over the selected day's, which wins over the current-month and
		// other-month styles.
		convertView.setBackgroundResource(today.equals(day.getDate()) ? R.drawable.calendar_item_background_today :
			selectedDay != null && CalendarUtils.isSameDay(selectedDay.getTime(), day.getDate().getTime()) ? R.drawable.calendar_item_background_current :
			isCurrentMonth ? R.drawable.list_item_background : R.drawable.calendar_notcurrentmonth_item_selector);

		date.setText(day.getText());

		//设置起始天范围
		if ((afterDeadline != null && day.getDate().getTime().getTime() > afterDeadline.getTime().getTime()) ||
				(beforeDeadline != null && day.getDate().getTime().getTime() < beforeDeadline.getTime().getTime())) {
            // Days strictly after afterDeadline or strictly before beforeDeadline are struck
            // through; a null bound leaves that side open.
            date.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		} else {
            // setFlags replaces all paint flags, so this clears a strike-through left on a
            // recycled view.
            date.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
		}

		
		// CalendarMonthView's click listener reads this tag to report the day.
		convertView.setTag(day);
		
		return convertView;
	}
}
