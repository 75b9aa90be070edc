/*
 * Shows a date picker dialog limited to a range given in epoch seconds. The calendar strikes out
 * days outside the range, and the year and month spinners jump the grid to a chosen month. Tapping
 * a day closes the dialog only when the day is in range and the validator accepts it. show(date)
 * must be used to open it, because updateViews fills the year list from the range's start year to
 * its end year and syncs both spinners and the calendar to date.
 */
package com.elvoro.calendarview;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DateRangeDialog {

    private CalendarViewLayout calendarViewLayout;
    private Spinner yearSpinner;
    private Spinner monthSpinner;

    private AlertDialog dialog;

    /**
     * Epoch seconds, multiplied by 1000 wherever a Date or Calendar needs milliseconds.
     */
    private long startSeconds, endSeconds;

    private SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
    private SimpleDateFormat monthFormat = new SimpleDateFormat("MM");

    public interface DateValidator {
        boolean isSelectable(Date date);
    }

    /**
     * startDate and endDate are in seconds, e.g. 86400 becomes new Date(86400000), one day after
     * the epoch.
     */
    public DateRangeDialog(Context context, long startDate, long endDate, final DateValidator validator) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        startSeconds = startDate;
        endSeconds = endDate;

        View contentView = LayoutInflater.from(context).inflate(R.layout.dlg_calendar, null);
        calendarViewLayout = contentView.findViewById(R.id.calendarViewLayout);
        yearSpinner = contentView.findViewById(R.id.spYear);
        monthSpinner = contentView.findViewById(R.id.spMonth);

        Date start = new Date(startDate * 1000);
        Date end = new Date(endDate * 1000);
        calendarViewLayout.setDeadline(start, end);

        // Starts empty; updateViews fills it in step with years when show is called.
        yearAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
        yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        yearSpinner.setAdapter(yearAdapter);

        monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The year comes from the years list at the year spinner's position, and the month
                // spinner's position is passed as the 0-based month.
                calendarViewLayout.setMonth(years.get(yearSpinner.getSelectedItemPosition()), position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                calendarViewLayout.setMonth(years.get(position), monthSpinner.getSelectedItemPosition());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        calendarViewLayout.setOnDateSetListener(new CalendarCallbacks.OnDateSetListener() {
            @Override
            public void onDateSet(CalendarView view, int year, int monthOfYear, int dayOfMonth) {
                // Rebuilds the tapped day as a y-M-d string with a 1-based month, so monthOfYear 0
                // and day 5 become "Y-1-5", then parses it to that day's local midnight.
                String time = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                Date date = parseDate(time);
                // Accepts the day only if its midnight lies within the range, the start taken at its
                // own midnight as the grid draws it, and validator agrees; otherwise the dialog stays
                // open.
                if (date.getTime() >= CalendarUtils.startOfDay(CalendarUtils.toCalendar(start)).getTimeInMillis()
                        && date.getTime() <= endDate * 1000
                        && validator.isSelectable(date)) {
                    updateViews(date);
                    dialog.dismiss();
                }
            }
        });

        builder.setNegativeButton(R.string.bf_btn_cancel, null);
        builder.setView(contentView);
        dialog = builder.create();
    }

    private void updateViews(Date date) {
        calendarViewLayout.setCurrentDate(date);
        // monthFormat yields 1 to 12, and subtracting 1 gives the spinner position.
        monthSpinner.setSelection(Integer.parseInt(monthFormat.format(date)) - 1);

        int selectedYear = Integer.parseInt(yearFormat.format(date));

        // years and yearAdapter are cleared and refilled together so one position indexes the same
        // year in both; a range spanning two calendar years gives two entries.
        yearAdapter.clear();
        this.years.clear();
        Calendar startCal = Calendar.getInstance();
        startCal.setTimeInMillis(startSeconds * 1000);
        Calendar endCal = Calendar.getInstance();
        endCal.setTimeInMillis(endSeconds * 1000);
        for (int year = startCal.get(Calendar.YEAR);
             year <= endCal.get(Calendar.YEAR); ++year) {
            years.add(year);
            yearAdapter.add(year + "年");
        }
        yearAdapter.notifyDataSetChanged();

        // If the date's year is outside the range, no setSelection call is made.
        for (int i = 0; i < years.size(); ++i) {
            if (years.get(i) == selectedYear) {
                yearSpinner.setSelection(i);
                break;
            }
        }
    }

    private List<Integer> years = new ArrayList<>();
    private ArrayAdapter<String> yearAdapter;

    /**
     * Returns null on a parse failure; SimpleDateFormat also reads unpadded months and days like
     * those built in onDateSet.
     */
    public Date parseDate(String strDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        Date d = null;
        try {
            d = sdf.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return d;
    }

    public void show(Date date) {
        updateViews(date);
        dialog.show();
    }
}
