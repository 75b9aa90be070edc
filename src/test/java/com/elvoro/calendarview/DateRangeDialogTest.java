/*
 * Checks the date range dialog: it opens in an empty activity with bounds given in epoch seconds
 * and a preselected date, and every date a tapped cell hands back goes through the test's
 * validator into picked. Tests tap a cell of the month page in the pager and then check what
 * reached picked and whether the dialog still shows. Setup turns on real spinner selection, and
 * one test changes the default locale; both are restored after each test.
 */
package com.elvoro.calendarview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The calendar dialog as HybridJsBridge.openCalendarDialog opens it: bounds in seconds, the validator gets the pick. */
@RunWith(RobolectricTestRunner.class)
public class DateRangeDialogTest {
    /**
     * Every date the dialog hands to the validator, in order; the validator accepts all of them,
     * so only the dialog's own bounds decide what gets here.
     */
    private final List<Date> picked = new ArrayList<Date>();
    private Dialog dialog;
    /**
     * The default locale when the test instance was made, put back after each test since one test
     * switches to France.
     */
    private final Locale locale = Locale.getDefault();

    /**
     * Local time in seconds for a day and hour of the test month; clear zeroes every field first,
     * so seconds(5, 10) is day 5 at exactly 10:00:00.000.
     */
    private static long seconds(int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.MARCH, day, hour, 0);
        return c.getTimeInMillis() / 1000;
    }

    @After
    public void fakeSpinners() {
        // Cleared so later test classes get Robolectric's default spinner behaviour again.
        System.clearProperty("robolectric.useRealSpinnerSelection");
        Locale.setDefault(locale);
    }

    /** The range starts at 10:00 on March 5, as a start of "now" would. */
    @Before
    public void open() {
        // Spinners report a selection after layout, as on a device, not inside setSelection.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The bounds run from day 5 at 10:00 to day 20 at 18:00, with day 10 at 12:00 preselected;
        // show takes a Date, so the seconds go back to milliseconds.
        new DateRangeDialog(activity, seconds(5, 10), seconds(20, 18), new DateRangeDialog.DateValidator() {
            @Override
            public boolean isSelectable(Date date) {
                picked.add(date);
                return true;
            }
        }).show(new Date(seconds(10, 12) * 1000));
        // Idles the main looper so the dialog lays out and the spinners report their selection
        // before any view is read.
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ShadowDialog.getLatestDialog();
    }

    /** The March 2024 page in the pager. */
    private View marchPage() {
        ViewPager pager = (ViewPager) dialog.findViewById(R.id.calendar_view_pager);
        // The pager keeps neighbouring month pages as children too, so all children are scanned
        // for the one whose month matches.
        View page = null;
        for (int i = 0; i < pager.getChildCount(); ++i) {
            Calendar month = ((CalendarMonthView) pager.getChildAt(i)).getMonth();
            if (month.get(Calendar.YEAR) == 2024 && month.get(Calendar.MONTH) == Calendar.MARCH) {
                page = pager.getChildAt(i);
            }
        }
        assertNotNull("March 2024 is shown", page);
        return page;
    }

    /** Clicks the cell of March day on the March grid shown in the pager. */
    private void clickDay(int day) {
        // Only laid-out cells are child views, so child index i becomes adapter position
        // getFirstVisiblePosition() + i for the click.
        GridView grid = (GridView) marchPage().findViewById(R.id.calendar_days_gridviewssss);
        for (int i = 0; i < grid.getChildCount(); ++i) {
            View cell = grid.getChildAt(i);
            Calendar date = ((CalendarGridAdapter.CalendarDay) cell.getTag()).getDate();
            // Leading and trailing cells of neighbouring months can carry the same day number, so
            // the month is checked as well.
            if (date.get(Calendar.MONTH) == Calendar.MARCH && date.get(Calendar.DAY_OF_MONTH) == day) {
                grid.performItemClick(cell, grid.getFirstVisiblePosition() + i, 0);
                // Runs what the click posted, such as the dialog dismissing, before the test reads
                // picked.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no cell for March " + day);
    }

    @Test
    public void dayWithinBoundsIsHandedBackAndClosesTheDialog() {
        assertTrue(dialog.isShowing());
        // Day 20 is the end day; its midnight lies before the end at 18:00, so it is handed back
        // as 00:00 of day 20 and the dialog closes.
        clickDay(20);
        assertEquals(1, picked.size());
        assertEquals(seconds(20, 0), picked.get(0).getTime() / 1000);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void dayAfterTheEndIsNotHandedBack() {
        // Day 21 lies wholly past the end, so the click is ignored and the dialog stays open.
        clickDay(21);
        assertTrue(picked.isEmpty());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void startDayIsHandedBackThoughTheStartIsAfterMidnight() {
        // Day 4 lies before the range; day 5 is handed back at midnight, which is before the 10:00
        // start, so the dialog must compare the bound by day, not by instant.
        clickDay(4);
        assertTrue(picked.isEmpty());
        clickDay(5);
        assertEquals(1, picked.size());
        assertEquals(seconds(5, 0), picked.get(0).getTime() / 1000);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void weekdayCaptionsStandOverTheirDaysWhenTheWeekStartsOnMonday() {
        // France starts the week on Monday, so the first grid cell is a Monday; open runs again to
        // build a second dialog under this default.
        Locale.setDefault(Locale.FRANCE);
        open();
        View page = marchPage();
        GridView captions = (GridView) page.findViewById(R.id.calendar_captions_gridview);
        GridView days = (GridView) page.findViewById(R.id.calendar_days_gridviewssss);
        // Captions are indexed by DAY_OF_WEEK minus one, Sunday being 1: a cell whose DAY_OF_WEEK
        // is 2 must sit under the character at index 1 of this string.
        String names = "日一二三四五六";
        for (int i = 0; i < 7; ++i) {
            Calendar date = ((CalendarGridAdapter.CalendarDay) days.getChildAt(i).getTag()).getDate();
            assertEquals(names.substring(date.get(Calendar.DAY_OF_WEEK) - 1, date.get(Calendar.DAY_OF_WEEK)),
                    captions.getAdapter().getItem(i));
        }
    }
}
