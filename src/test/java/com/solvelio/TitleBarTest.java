/*
 * Checks that bar settings a page sends through its bridge reach the native title bar, and that
 * bar clicks come back to the page as nativeCore calls. One test uses a window opened with openWin
 * and its ActionbarBack; the other uses the only tab of a TabMainActivity and its ActionbarTitle.
 */
package com.solvelio;

import static com.briveno.wukongzhujiao.BossPage.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.briveno.wukongzhujiao.BossPage;
import com.solvelio.Activity.TabMainActivity;
import com.solvelio.Activity.WebNormalActivity;
import com.solvelio.CusWidget.ActionbarBack;
import com.solvelio.CusWidget.ActionbarTitle;
import com.solvelio.CusWidget.TabFragment;
import com.solvelio.HybridCore.HyWebFrame;
import com.solvelio.HybridCore.HybridJsBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The title-bar buttons a page sets, and their clicks handed back to the page. */
@RunWith(RobolectricTestRunner.class)
public class TitleBarTest {

    @Test
    public void windowBarButtonsShowWhatThePageSetsAndReportTheirClicks() {
        BossPage opener = BossPage.open(WebNormalActivity.class);
        opener.boss.openWin("{\"path\":\"boss/list.html\",\"title\":\"List\"}");
        // opened() yields the window openWin started, so the bridge and bar below belong to that
        // window, not the opener.
        BossPage win = opener.opened();
        HybridJsBridge page = win.boss;
        ActionbarBack bar = (ActionbarBack) win.activity.findViewById(R.id.actionbar);
        assertEquals("List", bar.titleView.getText().toString());

        // An image path such as img/add.png shows the icon and hides the text button, and plain
        // text does the reverse. Of the two right-button calls the later one wins, so Save shows
        // as text.
        page.setBarLeftButton("Close");
        page.setBarRightButton("img/add.png");
        page.setBarRightButton("Save");
        page.setBarSecRightButton("img/search.png");
        page.setTitleText("Orders");
        idle();
        assertEquals(View.GONE, bar.leftIcon.getVisibility());
        assertEquals("Close", bar.leftButton.getText().toString());
        assertEquals(View.GONE, bar.rightIcon.getVisibility());
        assertEquals(View.VISIBLE, bar.rightButton.getVisibility());
        assertEquals("Save", bar.rightButton.getText().toString());
        assertEquals(View.VISIBLE, bar.rightSecondIcon.getVisibility());
        assertEquals("Orders", bar.titleView.getText().toString());

        // Each click loads its nativeCore call into this window's page; the second right icon
        // reports as setBarSecRightButtonCallback.
        bar.leftButton.performClick();
        assertEquals("javascript:nativeCore.barLeftClick()", win.js());
        bar.rightButton.performClick();
        assertEquals("javascript:nativeCore.barRightClick()", win.js());
        bar.rightSecondIcon.performClick();
        assertEquals("javascript:nativeCore.setBarSecRightButtonCallback()", win.js());
        bar.titleView.performClick();
        assertEquals("javascript:nativeCore.titleClick()", win.js());

        page.setBarRightButton("img/add.png");
        // none hides the second right icon, and an image path turns the right slot back from text
        // to icon.
        page.setBarSecRightButton("none");
        idle();
        assertEquals(View.GONE, bar.rightButton.getVisibility());
        assertEquals(View.VISIBLE, bar.rightIcon.getVisibility());
        assertEquals(View.GONE, bar.rightSecondIcon.getVisibility());
    }

    @Test
    public void tabPageBarHasNoBackUntilThePageSetsALeftIcon() {
        BossPage opener = BossPage.open(WebNormalActivity.class);
        // A tabList with only title, html and hideActionbar is enough; the intent it starts is
        // built into a TabMainActivity to reach its one tab.
        opener.boss.openTabMain("{\"tabList\":[{\"title\":\"Home\",\"html\":\"boss/home.html\",\"hideActionbar\":false}]}");
        idle();
        TabMainActivity main = Robolectric.buildActivity(TabMainActivity.class,
                shadowOf(opener.activity).getNextStartedActivity()).setup().get();
        TabFragment tab = (TabFragment) main.getSupportFragmentManager().getFragments().get(0);
        ActionbarTitle bar = (ActionbarTitle) tab.getView().findViewById(R.id.actionbar);
        // A tab bar starts without a left button until the page sets an icon, and that icon's
        // click reaches the tab's page as barLeftClick.
        assertEquals(View.GONE, bar.leftIconButton.getVisibility());

        tab.jsBridge.setBarLeftButton("img/menu.png");
        idle();
        assertEquals(View.VISIBLE, bar.leftIconButton.getVisibility());
        bar.leftIconButton.performClick();
        assertEquals("javascript:nativeCore.barLeftClick()", BossPage.of((HyWebFrame) tab.getView().findViewById(R.id.hyWebFrame)).js());
    }
}
