/*
 * Checks the tab main screens a page opens through its bridge. fromPage opens a WebNormalActivity,
 * calls openTabMain or openDTabMain with the shared TABS JSON and returns the intent that call
 * started. Each test builds the tab activity from that intent and drives its bottom tabs,
 * fragments and bridges. The helpers find a fragment's HyWebFrame by id and a tab's badge by child
 * position, so they rely on the tab item layout.
 */
package com.solvelio;

import static com.briveno.wukongzhujiao.BossPage.ROOT;
import static com.briveno.wukongzhujiao.BossPage.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briveno.wukongzhujiao.BossPage;
import com.logutil.DensityUtil;
import com.logutil.LogConfigurator;
import com.solvelio.Activity.DTabMainActivity;
import com.solvelio.Activity.TabMainActivity;
import com.solvelio.Activity.WebNormalActivity;
import com.solvelio.CusWidget.ActionbarTitle;
import com.solvelio.CusWidget.HyBottomTab;
import com.solvelio.CusWidget.TabFragment;
import com.solvelio.HybridCore.HyWebFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Tab mains a page opens (openTabMain, openDTabMain), the unread badge, the reload broadcast, double-back exit. */
@RunWith(RobolectricTestRunner.class)
public class TabMainTest {
    /**
     * Two tabs: Home has the bar, a 40 dp head page and 10 dp of bottom space, while Mine has the
     * bar hidden and no head. defaultSelTab 1 makes Mine the tab shown first, and 16711680 is
     * 0xFF0000, which the selected title shows as 0xFFFF0000.
     */
    private static final String TABS = "{\"isRoot\":true,\"defaultSelTab\":1,\"tab_p_txt_color\":16711680,\"tabList\":["
            + "{\"title\":\"Home\",\"html\":\"boss/home.html\",\"hideActionbar\":false,"
            + "\"headPath\":\"boss/h0.html\",\"headHeight\":40,\"bottomHeight\":10},"
            + "{\"title\":\"Mine\",\"html\":\"boss/mine.html\",\"hideActionbar\":true,"
            + "\"headPath\":\"\",\"headHeight\":0,\"bottomHeight\":0}]}";

    /** The intent the page's openTabMain / openDTabMain starts. */
    private static Intent fromPage(boolean dTab) {
        BossPage page = BossPage.open(WebNormalActivity.class);
        if (dTab) {
            page.boss.openDTabMain(TABS);
        } else {
            page.boss.openTabMain(TABS);
        }
        return shadowOf(page.activity).getNextStartedActivity();
    }

    private static HyWebFrame frameOf(Fragment f) {
        return (HyWebFrame) f.getView().findViewById(R.id.hyWebFrame);
    }

    private static TextView badge(HyBottomTab tabs, int i) {
        // Child 1 of a tab's group is its badge; child 0 is the title TextView whose colour the
        // first test reads.
        return (TextView) ((ViewGroup) tabs.getChildAt(i)).getChildAt(1);
    }

    @Test
    public void openTabMainShowsTheDefaultTabAndSwitchesTabs() {
        Intent intent = fromPage(false);
        assertEquals(TabMainActivity.class.getName(), intent.getComponent().getClassName());
        // NEW_TASK together with CLEAR_TASK makes the tab main replace the opener's whole task
        // instead of stacking on it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
        TabMainActivity main = Robolectric.buildActivity(TabMainActivity.class, intent).setup().get();
        HyBottomTab tabs = (HyBottomTab) main.findViewById(R.id.bottomTab);
        assertEquals(0xFFFF0000, ((TextView) ((ViewGroup) tabs.getChildAt(1)).getChildAt(0)).getCurrentTextColor());

        // Only the default tab's fragment exists at first, so index 0 is Mine; Home is added at
        // index 1 on its first click.
        Fragment mine = main.getSupportFragmentManager().getFragments().get(0);
        assertEquals(View.GONE, mine.getView().findViewById(R.id.actionbar).getVisibility());
        tabs.getChildAt(0).performClick();
        idle();
        // Leaving Mine calls its phoneAppHide and hides the fragment without removing it; Home
        // loads its html under ROOT and puts its title in the bar.
        assertEquals("javascript:phoneAppHide()", BossPage.of(frameOf(mine)).js());
        TabFragment home = (TabFragment) main.getSupportFragmentManager().getFragments().get(1);
        assertEquals(ROOT + "/boss/home.html", BossPage.of(frameOf(home)).js());
        assertEquals("Home", ((ActionbarTitle) home.getView().findViewById(R.id.actionbar)).titleView.getText().toString());
        assertTrue(mine.isHidden());

        tabs.getChildAt(1).performClick();
        idle();
        // Coming back reuses both fragments: Mine gets phoneAppReShow and Home is hidden.
        assertEquals("javascript:phoneAppReShow()", BossPage.of(frameOf(mine)).js());
        assertTrue(home.isHidden() && !mine.isHidden());

        ((TabFragment) mine).jsBridge.openWin("{\"path\":\"boss/edit.html\",\"title\":\"Edit\"}");
        idle();
        // A window opened from a tab is started for a result by the activity; the RETURN_RESULT
        // the activity receives must reach the opening tab's page as closeCallBack with the text
        // quoted.
        ShadowActivity.IntentForResult child = shadowOf(main).getNextStartedActivityForResult();
        Intent result = new Intent().putExtra("RETURN_RESULT", "saved");
        shadowOf(main).receiveResult(child.intent, Activity.RESULT_OK, result);
        assertEquals("javascript:nativeCore.closeCallBack('saved')", BossPage.of(frameOf(mine)).js());
    }

    @Test
    public void setMainTabUnreadShowsAndClearsTheBadge() {
        TabMainActivity main = Robolectric.buildActivity(TabMainActivity.class, fromPage(false)).setup().get();
        HyBottomTab tabs = (HyBottomTab) main.findViewById(R.id.bottomTab);
        TabFragment mine = (TabFragment) main.getSupportFragmentManager().getFragments().get(0);
        // index picks the tab and value is shown as the badge text; a value of 0 hides the badge
        // again, and the other tab's badge stays gone.
        mine.jsBridge.setMainTabUnread("{\"index\":0,\"value\":\"5\"}");
        idle();
        assertEquals(View.VISIBLE, badge(tabs, 0).getVisibility());
        assertEquals("5", badge(tabs, 0).getText().toString());
        assertEquals(View.GONE, badge(tabs, 1).getVisibility());

        mine.jsBridge.setMainTabUnread("{\"index\":0,\"value\":\"0\"}");
        idle();
        assertEquals(View.GONE, badge(tabs, 0).getVisibility());
    }

    @Test
    public void reloadBroadcastRestartsTheTabMainWithItsParams() throws Exception {
        TabMainActivity main = Robolectric.buildActivity(TabMainActivity.class, fromPage(false)).setup().get();
        // A reload acts only when packageName names this app; the first send names another package
        // and must start nothing.
        Intent reload = new Intent("com.solvelio.Activity.TabMainActivity.BOARD_CAST");
        reload.putExtra("packageName", "other.app");
        reload.putExtra("key", "BOARD_RELOAD");
        main.sendBroadcast(reload);
        idle();
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        PackageInfo other = new PackageInfo();
        other.packageName = "other.app";
        shadowOf(main.getPackageManager()).installPackage(other);
        reload.putExtra("packageName", LogConfigurator.getPackageName(main));
        // The same intent sent from another package's context, a copy without key and one with no
        // extras are each expected to start nothing.
        main.createPackageContext("other.app", 0).sendBroadcast(reload); // another app naming this one
        main.sendBroadcast(new Intent(reload.getAction()).putExtra("packageName", reload.getStringExtra("packageName")));
        main.sendBroadcast(new Intent(reload.getAction()));
        idle();
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        // Only the app's own full broadcast restarts the main, with the same PARAMS_KEY and
        // clear-task flags, so the same tabs come back as a fresh task.
        reload.putExtra("packageName", LogConfigurator.getPackageName(main));
        main.sendBroadcast(reload);
        idle();
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(TabMainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(main.getIntent().getStringExtra("PARAMS_KEY"), restart.getStringExtra("PARAMS_KEY"));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
    }

    @Test
    public void backTwiceExitsOnlyARootTabMain() {
        Intent intent = fromPage(false);
        TabMainActivity root = Robolectric.buildActivity(TabMainActivity.class, intent).setup().get();
        // With the clear-task flags the first back only shows the exit toast, and the second back
        // finishes.
        root.onBackPressed();
        assertFalse(root.isFinishing());
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        root.onBackPressed();
        assertTrue(root.isFinishing());

        // The same params without those flags give a main that finishes on one back.
        intent.setFlags(0);
        TabMainActivity inner = Robolectric.buildActivity(TabMainActivity.class, intent).setup().get();
        inner.onBackPressed();
        assertTrue(inner.isFinishing());
    }

    @Test
    public void tabMainWithoutItsTabsCloses() {
        // Params without tabList make both activities finish themselves during create.
        Intent bad = new Intent().putExtra("PARAMS_KEY", "{\"defaultSelTab\":0}");
        assertTrue(Robolectric.buildActivity(TabMainActivity.class, bad).create().destroy().get().isFinishing());
        assertTrue(Robolectric.buildActivity(DTabMainActivity.class, bad).create().destroy().get().isFinishing());
    }

    @Test
    public void openDTabMainGivesATabItsHeadPageAndBottomSpace() {
        Intent intent = fromPage(true);
        assertEquals(DTabMainActivity.class.getName(), intent.getComponent().getClassName());
        DTabMainActivity main = Robolectric.buildActivity(DTabMainActivity.class, intent).setup().get();
        ((HyBottomTab) main.findViewById(R.id.bottomTab)).getChildAt(0).performClick();
        idle();
        // In the D variant the head page is the sibling just before the tab's main frame. It loads
        // headPath and is headHeight dp tall, while bottomHeight becomes the main frame's bottom
        // margin.
        TabFragment home = (TabFragment) main.getSupportFragmentManager().getFragments().get(1);
        LinearLayout root = (LinearLayout) home.getView();
        HyWebFrame head = (HyWebFrame) root.getChildAt(root.indexOfChild(frameOf(home)) - 1);
        assertEquals(ROOT + "/boss/h0.html", BossPage.of(head).js());
        assertEquals((int) DensityUtil.dpToPx(40), head.getLayoutParams().height);
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) frameOf(home).getLayoutParams();
        assertEquals((int) DensityUtil.dpToPx(10), p.bottomMargin);

        // p is read before the resets, so they must change the existing params in place and
        // without idle(). The head is reset through its own bridge and the bottom through the
        // tab's bridge.
        BossPage.of(head).boss.resetHeadWebHeight(70);
        home.jsBridge.resetBottomWebHeight(30);
        assertEquals((int) DensityUtil.dpToPx(70), head.getLayoutParams().height);
        assertEquals((int) DensityUtil.dpToPx(30), p.bottomMargin);
    }
}
