/*
 * Hosts one CalendarView and adapts it to Date and year/month inputs. init marks today as
 * selected, and setCurrentDate moves both the selection and the visible month. setDeadline
 * truncates the range ends to local midnight, and setOnDateSetListener turns day taps into year,
 * 0-based month and day values.
 */
package com.elvoro.calendarview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class CalendarViewLayout extends LinearLayout {
    private CalendarView calendarView;

    private Context context;

    /**
     * Created in init and reused by setCurrentDate, which passes this same object as both the
     * selected day and the month.
     */
    private Calendar calendar;

    @SuppressLint("NewApi")
    public CalendarViewLayout(Context context, AttributeSet attrs,
                              int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public CalendarViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CalendarViewLayout(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        calendarView = new CalendarView(context);

        calendar = Calendar.getInstance();
        // Today is rebuilt from its year, month and day in the default time zone before being
        // selected.
        calendarView.setCurrentDay(CalendarUtils.createCalendar(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH),
                TimeZone.getDefault().getID()));
        addView(calendarView);

    }

    public final void setCurrentDate(Date date) {
        calendar.setTime(date);

        calendarView.setCurrentDay(calendar);
        calendarView.setMonth(calendar);
    }

    public void setDeadline(Date startDate, Date endDate) {
        GregorianCalendar start = new GregorianCalendar();
        start.setTime(startDate);
        // Truncating each bound to local midnight lets the grid's midnight day cells compare by
        // date alone: a start at 18:30 on the 3rd would otherwise strike out the 3rd itself.
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);

        GregorianCalendar end = new GregorianCalendar();
        end.setTime(endDate);
        end.set(Calendar.HOUR_OF_DAY, 0);
        end.set(Calendar.MINUTE, 0);
        end.set(Calendar.SECOND, 0);
        end.set(Calendar.MILLISECOND, 0);

        calendarView.setDeadline(start, end);
    }

    /**
     * month is 0-based as in Calendar.MONTH. The day is set to the 1st so that a shorter month
     * does not roll over into the next; the time is kept from now.
     */
    public void setMonth(int year, int month) {
        Calendar temp = Calendar.getInstance();
        temp.set(Calendar.DAY_OF_MONTH, 1);
        temp.set(Calendar.YEAR, year);
        temp.set(Calendar.MONTH, month);
        calendarView.setMonth(temp);
    }

    private CalendarCallbacks.OnDateSetListener onDateSetListener;

    /**
     * Each call replaces the CalendarView's day listener; the values reported come from the tapped
     * cell's date, with the month 0-based.
     */
    public void setOnDateSetListener(CalendarCallbacks.OnDateSetListener listener) {
        onDateSetListener = listener;
        calendarView.setOnDaySelectedListener(new OnDaySelectedListener() {

            @Override
            public void onDaySelected(CalendarGridAdapter.CalendarDay day) {
                Calendar cal = day.getDate();
                onDateSetListener.onDateSet(calendarView, cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            }
        });
    }
}
