package com.solvelio;

import static com.solvelio.Pages.bridge;
import static com.solvelio.Pages.idle;
import static com.solvelio.Pages.lastUrl;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.solvelio.Activity.TabMainActivity;
import com.solvelio.Activity.WebNormalActivity;
import com.solvelio.CusWidget.ActionbarBack;
import com.solvelio.CusWidget.ActionbarTitle;
import com.solvelio.CusWidget.TabFragment;
import com.solvelio.HybridCore.HyWebFrame;
import com.solvelio.HybridCore.HybridJsBridge;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J4: the title-bar buttons a page sets, and their clicks handed back to the page. */
@RunWith(RobolectricTestRunner.class)
public class TitleBarTest {

    @Before
    public void setUp() {
        Pages.register();
    }

    @Test
    public void windowBarButtonsShowWhatThePageSetsAndReportTheirClicks() {
        WebNormalActivity win = Pages.openWin("boss/list.html", "List");
        HyWebFrame frame = (HyWebFrame) win.findViewById(R.id.hyWebFrame);
        HybridJsBridge page = bridge(frame);
        ActionbarBack bar = (ActionbarBack) win.findViewById(R.id.actionbar);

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

        bar.leftButton.performClick();
        assertEquals("javascript:nativeCore.barLeftClick()", lastUrl(frame));
        bar.rightButton.performClick();
        assertEquals("javascript:nativeCore.barRightClick()", lastUrl(frame));
        bar.rightSecondIcon.performClick();
        assertEquals("javascript:nativeCore.setBarSecRightButtonCallback()", lastUrl(frame));
        bar.titleView.performClick();
        assertEquals("javascript:nativeCore.titleClick()", lastUrl(frame));

        page.setBarRightButton("img/add.png");
        page.setBarSecRightButton("none");
        idle();
        assertEquals(View.GONE, bar.rightButton.getVisibility());
        assertEquals(View.VISIBLE, bar.rightIcon.getVisibility());
        assertEquals(View.GONE, bar.rightSecondIcon.getVisibility());
    }

    @Test
    public void tabPageBarHasNoBackUntilThePageSetsALeftIcon() {
        Intent intent = new Intent(Pages.app(), TabMainActivity.class);
        intent.putExtra("PARAMS_KEY", "{\"tabList\":[{\"title\":\"Home\",\"html\":\"boss/home.html\",\"hideActionbar\":false}]}");
        TabMainActivity main = Pages.start(TabMainActivity.class, intent);
        TabFragment tab = (TabFragment) main.getSupportFragmentManager().getFragments().get(0);
        ActionbarTitle bar = (ActionbarTitle) tab.getView().findViewById(R.id.actionbar);
        assertEquals(View.GONE, bar.leftIconButton.getVisibility());

        tab.jsBridge.setBarLeftButton("img/menu.png");
        idle();
        assertEquals(View.VISIBLE, bar.leftIconButton.getVisibility());
        bar.leftIconButton.performClick();
        assertEquals("javascript:nativeCore.barLeftClick()", lastUrl((HyWebFrame) tab.getView().findViewById(R.id.hyWebFrame)));
    }
}
