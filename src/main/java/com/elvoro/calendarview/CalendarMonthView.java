/*
 * A single month page that inflates the calendar layout. Once inflation finishes, it creates a
 * CalendarGridAdapter for the current month, fills the weekday caption row and the month-and-year
 * title, and forwards grid clicks as CalendarDay selections. Every setter pushes its value to the
 * adapter and then calls refresh, which rebuilds the days, redraws the grid and updates the title.
 * Those setters need onFinishInflate to have run, since the adapter is created there.
 */
package com.elvoro.calendarview;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

public class CalendarMonthView extends LinearLayout {
	private Context context;
	
	private Calendar month;
	private CalendarGridAdapter adapter;

	private OnDaySelectedListener listener;
	
	public CalendarMonthView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.calendar, this, true);
	}

	public CalendarMonthView(Context context) {
		this(context, null);
	}
	
	/**
	 * 填充头部的星期
	 */
	private void initWeekCaptions(Context context) {
		// Chinese day names, put in the grid's order from the week's first day.
		String[] weekDayNames = new String[7];
		// cal is moved to the week's first day so the loop below can walk seven consecutive days.
		Calendar cal = CalendarUtils.today();
		if (CalendarUtils.isMondayFirst()) {
			cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		} else {
			cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		}

        weekDayNames[0] = "日";
        weekDayNames[1] = "一";
        weekDayNames[2] = "二";
        weekDayNames[3] = "三";
        weekDayNames[4] = "四";
        weekDayNames[5] = "五";
        weekDayNames[6] = "六";

		// names is indexed by DAY_OF_WEEK - 1 (Sunday = 0); walking it from the first day gives
		// the caption order, e.g. Monday first yields 一 二 三 四 五 六 日.
		String[] names = weekDayNames.clone();
		for (int i = 0; i < 7; ++i) {
			weekDayNames[i] = names[cal.get(Calendar.DAY_OF_WEEK) - 1];
			CalendarUtils.addOneDay(cal);
		}
		
		GridView weekDays = findViewById(R.id.calendar_captions_gridview);
		weekDays.setAdapter(new ArrayAdapter<String>(context, 
				R.layout.calendar_caption_item, R.id.calendar_caption_date, weekDayNames));
	}

	private void updateTitle() {
		TextView title = findViewById(R.id.title);
		
		String monthName;
		// Chinese locales take the name from the months_long resource by 0-based month index;
		// other locales use the platform's full month name.
		if (LocaleHelper.isChinese(context)) {

			monthName = context.getResources().getStringArray(R.array.months_long)[month.get(Calendar.MONTH)];
		} else {
			monthName = DateFormat.format("MMMM", month).toString();
		}
		// Upper-cases the first character; a name of length 1 is left unchanged.
		if (monthName.length() > 1) {
			monthName = monthName.substring(0, 1).toUpperCase() + monthName.substring(1);
		}

		title.setText(String.format("%s %s", monthName, DateFormat.format("yyyy", month)));
	}
	

	public final void refresh() {
		adapter.rebuildDays();
		adapter.notifyDataSetChanged();
		updateTitle();
	}
	
	public final void setOnDaySelectedListener(OnDaySelectedListener listener) {
		this.listener = listener;
	}
	
	public final Calendar getMonth() {
		return month;
	}

	@Override
    protected void onFinishInflate() {
		super.onFinishInflate();

		month = Calendar.getInstance();
    	adapter = new CalendarGridAdapter(context, month);  //这儿是传值的地方，拿到月份和日，做相关显示
		GridView gridView = findViewById(R.id.calendar_days_gridviewssss);  //这儿是月份的listview
		gridView.setAdapter(adapter);
		
		initWeekCaptions(context);
		updateTitle();
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A click on a view with no CalendarDay tag, or with no listener set, does
				// nothing.
				if (view.getTag() != null && listener != null) {
					listener.onDaySelected((CalendarGridAdapter.CalendarDay)view.getTag());
				}
			}
		});		
    }
	
    public void setAfterDeadline(Calendar date) {
    	adapter.setAfterDeadline(date);
    	refresh();
    }
    
    public void setBeforeDeadline(Calendar date) {
    	adapter.setBeforeDeadline(date);
    	refresh();
    }
	
	public final void setCurrentDay(Calendar day) {
		adapter.setSelectedDay(day);
		refresh();
	}
	
	public final void setMonth(Calendar month) {
		// Both this view and the adapter need the new month: the title reads this.month, while the
		// grid reads the adapter's copy.
		this.month = month;
		adapter.setMonth(month);
		refresh();
	}
}
