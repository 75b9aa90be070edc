/*
 * Opens each kind of native window a page can request and checks that it shows the JSON `params`,
 * reports taps and takes new data. `openFrom` invokes the named command on the bridge by
 * reflection inside `page.call` and returns the window that command opened. Tab buttons report
 * their index (btnN shows `tabs[N]` and reports N), while fixed controls such as the filter
 * button, right icon, right button and search box report negative codes. Each test then sends a
 * set…Data or …NavData command and checks the same views change in place.
 */
package com.briveno.wukongzhujiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solvelio.Activity.WebNormalActivity;
import com.solvelio.CusWidget.ActionbarBack;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The native windows a page opens, their taps reaching the page, and the set…Data commands. */
@RunWith(RobolectricTestRunner.class)
public class NativeWindowsTest {

    /**
     * Reflection lets one helper open any window whose command takes a single String; the command
     * must be a public method of `HYBJsObjCModelBoss`. Any reflective failure, such as an unknown
     * command name, is rethrown unchecked, because `Runnable.run` cannot throw checked exceptions.
     */
    private static BossPage openFrom(final String command, final String json) throws Exception {
        final BossPage page = BossPage.open(WebNormalActivity.class);
        page.call(new Runnable() {
            public void run() {
                try {
                    HYBJsObjCModelBoss.class.getMethod(command, String.class).invoke(page.boss, json);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        return page.opened();
    }

    /**
     * The id must name a `TextView` or a subclass such as `Button`, or the cast throws.
     */
    private static String text(BossPage win, int id) {
        return ((TextView) win.activity.findViewById(id)).getText().toString();
    }

    @Test
    public void fourTabWindowsReportTabsAndTakeNewData() throws Exception {
        final BossPage win = openFrom("openClassDetailWin", "{\"path\":\"boss/class.html\",\"title\":\"班级\",\"params\":"
                + "{\"selection\":2,\"tabs\":[\"学员\",\"课表\",\"考勤\",\"作业\"],\"timeStart\":\"2024-01-01\",\"timeEnd\":\"2024-02-01\"}}");
        assertTrue(win.activity instanceof ClassDetailFourTabActivity);
        // The relative `path` becomes the full page URL in the `url` extra; the test pins the
        // whole string, so any change to that base breaks it.
        assertEquals("https://upgrade.example/_hybrid_2_1/HuaTi/boss/class.html", win.activity.getIntent().getStringExtra("url"));
        // btn1 shows `tabs[1]`, "课表", so each button takes its label from its tab position.
        assertEquals("课表", text(win, R.id.btn1));
        assertEquals("2024-01-01", text(win, R.id.tvBeginTime));
        win.activity.findViewById(R.id.btn1).performClick();
        assertEquals("javascript:nativeCore.classDetailClick(1)", win.js());
        win.activity.findViewById(R.id.btnFilter).performClick();
        // The filter button reports -3, a negative code that marks it as a fixed control rather
        // than a tab.
        assertEquals("javascript:nativeCore.classDetailClick(-3)", win.js());
        win.call(new Runnable() {
            public void run() {
                // This update relabels btn3 to "请假" and moves the begin time. It carries no
                // `timeEnd`, and after it the filter row is expected to be gone.
                win.boss.setClassDetailTabData("{\"selection\":0,\"tabs\":[\"学员\",\"课表\",\"考勤\",\"请假\"],\"timeStart\":\"2024-03-01\"}");
            }
        });
        assertEquals("请假", text(win, R.id.btn3));
        assertEquals("2024-03-01", text(win, R.id.tvBeginTime));
        assertEquals(View.GONE, win.activity.findViewById(R.id.lyFilter).getVisibility());

        final BossPage four = openFrom("openFourTabWin", "{\"path\":\"boss/four.html\",\"params\":"
                + "{\"selection\":0,\"tabs\":[\"全部\",\"待办\",\"已办\",\"过期\"]}}");
        assertTrue(four.activity instanceof NormalFourTabWebActivity);
        four.activity.findViewById(R.id.btn2).performClick();
        // The four-tab window reports btn2 as 2, the same index scheme as the class window.
        assertEquals("javascript:nativeCore.fourTabClick(2)", four.js());
        four.call(new Runnable() {
            public void run() {
                four.boss.setFourTabData("{\"selection\":2,\"tabs\":[\"全部\",\"待办(3)\",\"已办\",\"过期\"]}");
            }
        });
        // Only the label of btn1 changes, picking up the count in "待办(3)".
        assertEquals("待办(3)", text(four, R.id.btn1));

        // with only a path, as the command's own example has it
        assertTrue(openFrom("openFourTabWin", "{\"path\":\"boss/four.html\"}").activity instanceof NormalFourTabWebActivity);
    }

    @Test
    public void searchWindowsReportTapsAndPopupChoices() throws Exception {
        final BossPage search = openFrom("openSearchWin", "{\"path\":\"boss/search.html\",\"params\":{\"searchDes\":\"学员姓名\",\"rightIcon\":\"img/add.png\"}}");
        // `tvSearch` may carry text before the description, so only its end is compared.
        assertTrue(text(search, R.id.tvSearch).endsWith("学员姓名"));
        ActionbarBack bar = (ActionbarBack) search.activity.findViewById(R.id.actionbar);
        bar.rightIcon.performClick();
        // The right icon reports -1.
        assertEquals("javascript:nativeCore.searchWinFilterClick(-1)", search.js());
        search.call(new Runnable() {
            public void run() {
                // The new description replaces the old one, which the `endsWith("老师")` check below
                // confirms; a tap on the search box reports -2.
                search.boss.searchWinResetNavData("{\"searchDes\":\"老师\"}");
            }
        });
        search.activity.findViewById(R.id.tvSearch).performClick();
        assertEquals("javascript:nativeCore.searchWinFilterClick(-2)", search.js());
        assertTrue(text(search, R.id.tvSearch).endsWith("老师"));

        final BossPage win = openFrom("openSearchWinCondition", "{\"path\":\"boss/cond.html\",\"params\":"
                + "{\"rightText\":\"新增\",\"searchDes\":\"学员\",\"btnItems\":[\"年级\",\"状态\"]}}");
        ((ActionbarBack) win.activity.findViewById(R.id.actionbar)).rightButton.performClick();
        // In the condition window the right button reports -1.
        assertEquals("javascript:nativeCore.searchWinConditionClick(-1)", win.js());
        win.call(new Runnable() {
            public void run() {
                win.boss.searchWinConditionNavData("{\"searchDes\":\"学员\",\"btnItems\":[\"年级\",\"在读\"]}");
            }
        });
        // `btnItems` become children of `lyBtnItemsContent` in array order, so child 0 is "年级" and
        // reports 0.
        LinearLayout items = (LinearLayout) win.activity.findViewById(R.id.lyBtnItemsContent);
        View grade = items.getChildAt(0);
        grade.performClick();
        assertEquals("javascript:nativeCore.searchWinConditionClick(0)", win.js());

        win.call(new Runnable() {
            public void run() {
                win.boss.openSearchPopupDlg("{\"style\":0,\"selArray\":[\"一年级\",\"二年级\"],\"defaultSel\":0}");
            }
        });
        // While the popup is open, the button tapped before it is drawn in this colour; after a
        // choice it returns to `0xff666666`.
        assertEquals("the tapped button shows its popup open", 0xffff0000,
                ((TextView) grade.findViewById(R.id.tvItemDes)).getCurrentTextColor());
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        GridView grid = (GridView) popup.getContentView().findViewById(R.id.gview);
        // `getView(1)` builds the second cell and clicks it, which closes the popup. The callback
        // echoes the request with `defaultSel` changed from 0 to 1, built through `JSONObject` so
        // the key order matches its serialisation.
        grid.getAdapter().getView(1, null, grid).performClick();
        assertFalse(popup.isShowing());
        assertEquals("javascript:nativeCore.openSearchPopupDlgCallback(" + new JSONObject(
                "{\"style\":0,\"selArray\":[\"一年级\",\"二年级\"],\"defaultSel\":1}") + ")", win.js());
        assertEquals(0xff666666, ((TextView) grade.findViewById(R.id.tvItemDes)).getCurrentTextColor());

        // The second item is tapped first, so the style-1 popup opens for it.
        items.getChildAt(1).performClick();
        win.call(new Runnable() {
            public void run() {
                win.boss.openSearchPopupDlg("{\"style\":1,\"switchArray\":[{\"name\":\"只看在读\",\"isOpen\":false}]}");
            }
        });
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) popup.getContentView().findViewById(R.id.switchList);
        // The row is built from the adapter, and a touch down/up pair at (5,5), 50 ms apart,
        // toggles its switch.
        View row = list.getAdapter().getView(0, null, list);
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // The callback echoes the `switchArray` with `isOpen` flipped from false to true.
        assertEquals("javascript:nativeCore.openSearchPopupDlgCallback("
                + "{\"style\":1,\"switchArray\":[{\"name\":\"只看在读\",\"isOpen\":true}]})", win.js());

        BossPage bare = openFrom("openSearchWinCondition", "{\"path\":\"boss/cond.html\"}");
        // Given only a path, with no `btnItems`, the window hides the whole item row.
        assertEquals(View.GONE, bare.activity.findViewById(R.id.lyBtnItemsContent).getVisibility());
    }

    @Test
    public void timeFilterWindowReportsTapsAndTakesNewDates() throws Exception {
        final BossPage win = openFrom("openTimeFilterWin", "{\"path\":\"boss/time.html\",\"title\":\"收入\",\"params\":"
                + "{\"beginDate\":\"2024-01-01\",\"endDate\":\"2024-01-31\",\"btn\":\"本月\"}}");
        // The `btn` value labels the filter button, and a tap on the end time reports -2.
        assertEquals("本月", text(win, R.id.btnFilter));
        win.activity.findViewById(R.id.tvEndTime).performClick();
        assertEquals("javascript:nativeCore.timeFilterClick(-2)", win.js());
        win.call(new Runnable() {
            public void run() {
                win.boss.setTimeFilterWinData("{\"beginDate\":\"2024-02-01\",\"endDate\":\"2024-02-29\",\"btn\":\"上月\"}");
            }
        });
        // The update rewrites both the end date and the filter label in place.
        assertEquals("2024-02-29", text(win, R.id.tvEndTime));
        assertEquals("上月", text(win, R.id.btnFilter));
    }
}
