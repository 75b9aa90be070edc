/*
 * Calls the dialog and picker methods on page.boss, answers each dialog through Robolectric's
 * dialog shadows, and compares the text checked after each answer with the expected nativeCore
 * callback. find and click reach a view by its exact text anywhere in a dialog's decor view, for
 * pickers whose buttons have no handle. pickersAnswerThePage sets a system property for real
 * spinner selection, and fakeSpinners removes it after every test.
 */
package com.solvelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.briveno.wukongzhujiao.BossPage;
import com.elvoro.calendarview.CalendarGridAdapter;
import com.elvoro.calendarview.CalendarMonthView;
import com.solvelio.Activity.WebNormalActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** The page opens each dialog and picker through NativeObj; the user answers; the page gets nativeCore's callback. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    @After
    public void fakeSpinners() {
        // Runs even when pickersAnswerThePage fails, so the property never leaks into other tests
        // in the same JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /**
     * Depth-first search that returns the first TextView, including subclasses such as Button,
     * whose text equals the given one exactly, or null.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        // The instanceof check in the loop condition means a plain View has no children to visit.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void click(Dialog dialog, String text) {
        // If no view has the text, find returns null and this throws, which fails the test.
        find(dialog.getWindow().getDecorView(), text).performClick();
    }

    @Test
    public void dialogsAnswerThePage() {
        BossPage page = BossPage.open(WebNormalActivity.class);

        // duration 1 is expected to map to Toast.LENGTH_LONG.
        page.boss.showToast("{\"msg\":\"已保存\",\"duration\":1}");
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        page.boss.openYesNoDialog("{\"title\":\"删除?\",\"yesDes\":\"是\",\"noDes\":\"否\"}");
        // Yes gives a callback with no arguments.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("javascript:nativeCore.yesNoDialogCallBack()", page.js());

        page.boss.openAlertDialog("{\"title\":\"提示\",\"content\":\"已提交\",\"yesDes\":\"好\"}");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("已提交", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the closing of the alert is checked afterwards.
        page.js();
        assertFalse(alert.isShowing());

        page.boss.openInputDialog("{\"type\":0,\"title\":\"备注\",\"message\":\"\",\"hint\":\"\",\"defaultValue\":\"a\","
                + "\"yesDes\":\"确定\",\"noDes\":\"取消\"}");
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(input).getView()).setText("it's \"ok\"");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("javascript:nativeCore.openInputDialogCallback(\"it's \\\"ok\\\"\")", page.js());

        // data is a JSON array inside a string. Picking the third item, 未知, reports its index, 2,
        // and not its text.
        page.boss.openSelectDialog("{\"defaultSelect\":0,\"data\":\"[\\\"男\\\",\\\"女\\\",\\\"未知\\\"]\",\"title\":\"性别\"}");
        Dialog select = ShadowDialog.getLatestDialog();
        ListView list = (ListView) select.findViewById(R.id.listView);
        list.getAdapter().getView(2, null, list).performClick();
        assertEquals("javascript:nativeCore.selectDialogCallBack(2)", page.js());
        assertFalse(select.isShowing());

        // Starts at 8:30 to 17:00. Only the right-hand picker is moved, to 18:15, so the callback
        // keeps the start and reports the new end.
        page.boss.inputTwoTimeDialog("{\"startHour\":8,\"startMin\":30,\"endHour\":17,\"endMin\":0}");
        Dialog range = ShadowDialog.getLatestDialog();
        TimePicker end = (TimePicker) range.findViewById(R.id.time_picker_right);
        end.setHour(18);
        end.setMinute(15);
        range.findViewById(R.id.btnRight).performClick();
        assertEquals("javascript:nativeCore.inputTwoTimeCallback(8, 30, 18, 15)", page.js());
    }

    @Test
    @Config(instrumentedPackages = "com.solvelio.HybridCore") // its System.currentTimeMillis() reads the shadow clock
    public void pickersAnswerThePage() {
        BossPage page = BossPage.open(WebNormalActivity.class);

        // Confirming without changes returns the preset b date as given: 2024, 1, 20.
        page.boss.openDateSelectDialog("{\"sYear\":2023,\"sMonth\":11,\"sDay\":15,\"eYear\":2024,\"eMonth\":2,\"eDay\":10,"
                + "\"bYear\":2024,\"bMonth\":1,\"bDay\":20,\"title\":\"日期\"}");
        click(ShadowDialog.getLatestDialog(), "确定");
        assertEquals("javascript:nativeCore.openDateSelectDialogCallback(2024, 1, 20)", page.js());

        // 2024-03-10 06:30 in UTC+8 (still 9 March in UTC): the picker opens on today, 6:30
        SystemClock.setCurrentTimeMillis(1710023400000L);
        page.boss.openTimeSelectionBox("{\"title\":\"时间\"}");
        click(ShadowDialog.getLatestDialog(), "确定");
        // The callback is in seconds: 1710023400000 ms / 1000 = 1710023400.
        assertEquals("javascript:nativeCore.timeSelectionBoxCallBack(1710023400)", page.js());

        // Set only for the calendar dialog and removed again by fakeSpinners.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        page.boss.openCalendarDialog("{\"selectStamp\":1710023400,\"beforeDeadline\":1709000000,\"afterDeadline\":1712000000}");
        page.js();
        ViewPager pager = (ViewPager) ShadowDialog.getLatestDialog().findViewById(com.elvoro.calendarview.R.id.calendar_view_pager);
        // clear() zeroes the time fields, so the expected value is midnight of 12 March in the
        // default time zone.
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(2024, Calendar.MARCH, 12);
        // The pager holds several month views; only the one showing March is searched.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (((CalendarMonthView) pager.getChildAt(i)).getMonth().get(Calendar.MONTH) != Calendar.MARCH) {
                continue;
            }
            GridView grid = (GridView) pager.getChildAt(i).findViewById(com.elvoro.calendarview.R.id.calendar_days_gridviewssss);
            for (int j = 0; j < grid.getChildCount(); j++) {
                Calendar cell = ((CalendarGridAdapter.CalendarDay) grid.getChildAt(j).getTag()).getDate();
                if (cell.get(Calendar.MONTH) == Calendar.MARCH && cell.get(Calendar.DAY_OF_MONTH) == 12) {
                    // performItemClick takes the adapter position, so the child index is offset by
                    // the first visible position.
                    grid.performItemClick(grid.getChildAt(j), grid.getFirstVisiblePosition() + j, 0);
                }
            }
        }
        assertEquals("javascript:nativeCore.calendarDialogCallBack(" + day.getTimeInMillis() / 1000 + ")", page.js());
    }

    @Test
    public void cancelledDialogLeavesThePageWaiting() {
        BossPage page = BossPage.open(WebNormalActivity.class);
        String before = page.js();
        page.boss.openYesNoDialog("{\"title\":\"删除?\",\"yesDes\":\"是\",\"noDes\":\"否\"}");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(before, page.js());
        assertFalse(dialog.isShowing());
    }
}
