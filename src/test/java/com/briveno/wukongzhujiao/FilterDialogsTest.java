/*
 * Checks the filter and input dialogs that page commands open. It taps their controls as a user
 * would and reads back the callback script loaded into the web view. Each command runs through
 * BossPage.call on a separate thread. dialog(), tapRow and performClick then act on the dialog,
 * and page.js() or nextJs() collects what the page received. Arguments are the JSON strings a page
 * would send, and results come back as nativeCore callbacks carrying an index or a JSON object.
 */
package com.briveno.wukongzhujiao;

import static com.briveno.wukongzhujiao.BossPage.dialog;
import static com.briveno.wukongzhujiao.BossPage.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.solvelio.Activity.WebNormalActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The filter dialogs that a page opens through HYBJsObjCModelBoss, and their callbacks. */
@RunWith(RobolectricTestRunner.class)
public class FilterDialogsTest {

    @Test
    public void listDialogsReportTheChoiceOrTheirClosing() throws Exception {
        final BossPage page = BossPage.open(WebNormalActivity.class);
        page.call(new Runnable() {
            public void run() {
                page.boss.openMoreFilterDialog("[\"按时间\",\"按班级\"]");
            }
        });
        // Tapping row 1 reports the index of the chosen entry, counted from 0.
        tapRow(R.id.recyclerView, 1);
        assertEquals("javascript:nativeCore.openMoreFilterDialogCallback(1)", page.js());

        page.call(new Runnable() {
            public void run() {
                page.boss.openGroupSelectDialog("{\"defaultSelect\":0,\"data\":[\"全职\",\"兼职\"]}");
            }
        });
        tapRow(R.id.recyclerView, 1);
        // This tap leads to two scripts, the choice and then the close. nextJs stops after the
        // first, so both can be checked in order.
        assertEquals("javascript:nativeCore.openGroupSelectDialogCallBack(1)", page.nextJs());
        assertEquals("javascript:nativeCore.openGroupSelectDialogClose()", page.js());

        page.call(new Runnable() {
            public void run() {
                page.boss.openGroupSelectDialog("{\"defaultSelect\":1,\"data\":[\"全职\",\"兼职\"]}");
            }
        });
        Dialog grid = dialog();
        // Closing without a choice dismisses the dialog and sends only the close callback.
        grid.findViewById(R.id.btnClose).performClick();
        assertFalse(grid.isShowing());
        assertEquals("javascript:nativeCore.openGroupSelectDialogClose()", page.js());
    }

    @Test
    public void groupSelectFilterReturnsTheGroupsWithTheirChoices() throws Exception {
        final BossPage page = BossPage.open(WebNormalActivity.class);
        page.call(new Runnable() {
            public void run() {
                // selection -1 means nothing is chosen yet. Tapping row 0 and then row 1 leaves 1
                // as the group's choice, and the other keys come back unchanged.
                page.boss.openGroupSelectFilterDialog("[{\"selection\":-1,\"array\":[\"一班\",\"二班\"],\"des\":\"班级\"}]");
            }
        });
        Dialog groups = dialog();
        tapRow(R.id.recyclerView, 0);
        tapRow(R.id.recyclerView, 1);
        groups.findViewById(R.id.btnOk).performClick();
        assertEquals("javascript:nativeCore.openGroupSelectFilterDialogCallback("
                + "[{\"selection\":1,\"array\":[\"一班\",\"二班\"],\"des\":\"班级\"}])", page.js());
    }

    @Test
    public void rightSideFiltersReturnTheChosenLesson() throws Exception {
        final BossPage page = BossPage.open(WebNormalActivity.class);
        // The part of the params shared by the three dialogs: for each list, an index of -1 and
        // its entries. The trailing comma lets each call append its own keys.
        final String lessons = "\"kc_i\":-1,\"kc_arr\":[\"语文\",\"数学\"],\"ls_i\":-1,\"ls_arr\":[\"王\"],"
                + "\"bq_i\":-1,\"bq_arr\":[\"新\"],\"bj_i\":-1,\"bj_arr\":[\"一班\"],";
        String[] callbacks = {"openStudentFilterDialogCallback", "openRightSingUpFilterDialogCallback",
                "openStudentSingUpFilterDialogCallback"};
        // The same steps for each of the three right-side filters: open the lesson list, pick row
        // 1, confirm.
        for (int which = 0; which < 3; which++) {
            final int w = which;
            page.call(new Runnable() {
                public void run() {
                    if (w == 0) {
                        page.boss.openStudentFilterDialog("{" + lessons + "\"vip_i\":-1,\"vip_arr\":[\"A\"],\"ks\":0,\"zd\":5}");
                    } else if (w == 1) {
                        page.boss.openRightSingUpFilterDialog("{" + lessons + "\"jy\":0,\"zd\":0}");
                    } else {
                        page.boss.openStudentSingUpFilterDialog("{" + lessons + "\"st_i\":-1,\"st_arr\":[\"新报\"],\"bDate\":\"\",\"eDate\":\"\"}");
                    }
                }
            });
            Dialog filter = dialog();
            filter.findViewById(R.id.btnLesson).performClick();
            tapRow(R.id.recyclerView, 1);
            filter.findViewById(R.id.btnOK).performClick();
            String js = page.js();
            assertTrue(js, js.startsWith("javascript:nativeCore." + callbacks[which] + "({"));
            // The JSON argument is cut out between the first ( and the final ). kc_i is 1 after
            // row 1 of the lesson list was tapped.
            JSONObject result = new JSONObject(js.substring(js.indexOf('(') + 1, js.length() - 1));
            assertEquals(1, result.getInt("kc_i"));
        }
    }

    /** Sets this date in the date picker that the view of the filter opens. */
    private static void pick(Dialog filter, int view, int year, int month, int day) {
        filter.findViewById(view).performClick();
        // The picker is the latest dialog, opened on top of the filter. The idle below lets the
        // filter update its date text.
        DatePickerDialog picker = (DatePickerDialog) dialog();
        // month is 0-based as in DatePickerDialog, so 2 is March.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BossPage.idle();
    }

    @Test
    public void rightSideFiltersTakeParamsWithoutTagsAndResetTheirDates() throws Exception {
        final BossPage page = BossPage.open(WebNormalActivity.class);
        // The bq_ keys, the tag list of the previous test, are left out here.
        final String lists = "\"kc_i\":-1,\"kc_arr\":[],\"ls_i\":-1,\"ls_arr\":[],\"bj_i\":-1,\"bj_arr\":[],";
        page.call(() -> page.boss.openStudentFilterDialog("{" + lists + "\"vip_i\":-1,\"vip_arr\":[],\"ks\":0,\"zd\":0}"));
        // Without tag params the tag view keeps its placeholder text.
        assertEquals("选择标签", ((TextView) dialog().findViewById(R.id.tvTag)).getText().toString());
        dialog().dismiss();

        page.call(() -> page.boss.openStudentSingUpFilterDialog("{" + lists + "\"bDate\":\"\",\"eDate\":\"\"}"));
        Dialog filter = dialog();
        assertEquals("选择类型", ((TextView) filter.findViewById(R.id.tvSign)).getText().toString());
        pick(filter, R.id.tvStartDate, 2024, 2, 10);
        pick(filter, R.id.tvEndDate, 2024, 2, 20);
        // Reset clears both dates. An end date of March 1, earlier than the old start of March 10,
        // is then accepted and shown as 2024-3-1.
        filter.findViewById(R.id.btnReset).performClick();
        pick(filter, R.id.tvEndDate, 2024, 2, 1);
        // The shown text is year-month-day without zero padding, with the month counted from 1.
        assertEquals("2024-3-1", ((TextView) filter.findViewById(R.id.tvEndDate)).getText().toString());
    }

    @Test
    public void edit2TextReturnsBothFields() throws Exception {
        final BossPage page = BossPage.open(WebNormalActivity.class);
        page.call(new Runnable() {
            public void run() {
                // defaultOne prefills the first field. editTwoDigits and editTwoMaxLength limit
                // the second field to digits and to 4 characters.
                page.boss.showEdit2TextDialog("{\"title\":\"新学员\",\"textDes0\":\"姓名\",\"textDes1\":\"电话\","
                        + "\"defaultOne\":\"张三\",\"setting\":{\"editTwoDigits\":\"0123456789\",\"editTwoMaxLength\":4}}");
            }
        });
        AlertDialog d = (AlertDialog) dialog();
        EditText two = (EditText) d.findViewById(R.id.ed2);
        // Seven digits are typed, and the 4-character limit cuts the value to 1380.
        two.setText("1380013");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String js = page.js();
        assertTrue(js, js.startsWith("javascript:nativeCore.inputTwoTextCallBack(\""));
        // The callback takes one string literal holding JSON. The text between (\" and the closing
        // \") is cut out and its escaped quotes are undone before parsing.
        String arg = js.substring(js.indexOf("(\"") + 2, js.length() - 2).replace("\\\"", "\"");
        JSONObject values = new JSONObject(arg);
        assertEquals("张三", values.getString("editValueOne"));
        assertEquals("1380", values.getString("editValueTwo"));
    }
}
