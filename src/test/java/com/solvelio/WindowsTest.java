/*
 * Checks the windows a page opens through its bridge and how they report back. Each test opens a
 * WebNormalActivity, calls an open method with JSON and reads the start through opened(). It then
 * builds the target activity from the started intent to check the pages it loads, their sizes and,
 * for closeWin, the result handed to the opener. The last test covers links, the external browser
 * and the back-press interrupt.
 */
package com.solvelio;

import static com.briveno.wukongzhujiao.BossPage.ROOT;
import static com.briveno.wukongzhujiao.BossPage.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.briveno.wukongzhujiao.BossPage;
import com.logutil.DensityUtil;
import com.solvelio.Activity.DWebNormalActivity;
import com.solvelio.Activity.TwoWebActivity;
import com.solvelio.Activity.WebNormalActivity;
import com.solvelio.HybridCore.HyWebFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Windows a page opens through NativeObj, and closeWin's result handed back to the opener. */
@RunWith(RobolectricTestRunner.class)
public class WindowsTest {

    private static HyWebFrame frame(Activity a) {
        return (HyWebFrame) a.findViewById(R.id.hyWebFrame);
    }

    private static BossPage page(Activity a) {
        return BossPage.of(frame(a));
    }

    private static IntentForResult opened(Activity a) {
        // idle() runs before the start is read; Robolectric gives null when nothing was started,
        // which the unknown-activity case asserts.
        idle();
        return shadowOf(a).getNextStartedActivityForResult();
    }

    @Test
    public void openWinWithHeadThenCloseWinCallsBackTheOpener() {
        Activity opener = BossPage.open(WebNormalActivity.class).activity;
        page(opener).boss.openWin("{\"path\":\"boss/detail.html\",\"title\":\"Detail\","
                + "\"headPath\":\"boss/head.html\",\"androidHeight\":40}");
        IntentForResult started = opened(opener);
        // The window is started for a result with request code 4660, the same code openNativeWin
        // uses, and the page path becomes a full url under ROOT.
        assertEquals(4660, started.requestCode);
        assertEquals(ROOT + "/boss/detail.html", started.intent.getStringExtra("url"));

        // Building stops at create so the head page's first load can be read early; the head's
        // height is checked only once the window is visible.
        ActivityController<WebNormalActivity> created = Robolectric.buildActivity(WebNormalActivity.class, started.intent)
                .create();
        // The head frame is child 1 of lyContent; androidHeight 40 gives a 40 dp height, and
        // resetHeadWebHeight changes it in dp without idle().
        HyWebFrame head = (HyWebFrame) ((LinearLayout) created.get().findViewById(R.id.lyContent)).getChildAt(1);
        assertEquals(ROOT + "/boss/head.html", BossPage.of(head).js());
        WebNormalActivity child = created.start().postCreate(null).resume().visible().get();
        assertEquals((int) DensityUtil.dpToPx(40), head.getLayoutParams().height);
        BossPage.of(head).boss.resetHeadWebHeight(60);
        assertEquals((int) DensityUtil.dpToPx(60), head.getLayoutParams().height);

        // closeWin finishes the child with a result. Handing its code and intent to the opener
        // must call closeCallBack with the quote escaped, so it's done arrives as 'it\'s done' and
        // the JS string stays closed.
        page(child).boss.closeWin("it's done");
        idle();
        assertTrue(child.isFinishing());
        shadowOf(opener).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        assertEquals("javascript:nativeCore.closeCallBack('it\\'s done')", page(opener).js());
    }

    @Test
    public void openWinInRootClearsTheTaskAndIscloseFinishesTheOpener() {
        Activity opener = BossPage.open(WebNormalActivity.class).activity;
        // openWinInRoot starts the page as a fresh task but leaves the opener running.
        page(opener).boss.openWinInRoot("{\"path\":\"boss/home.html\",\"title\":\"Home\"}");
        IntentForResult root = opened(opener);
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, root.intent.getFlags());
        assertEquals(ROOT + "/boss/home.html", root.intent.getStringExtra("url"));
        assertFalse(opener.isFinishing());

        // isclose true makes the opener finish after the start, and a missing title arrives as an
        // empty string.
        page(opener).boss.openWin("{\"path\":\"boss/next.html\",\"isclose\":true}");
        assertEquals("", opened(opener).intent.getStringExtra("title"));
        assertTrue(opener.isFinishing());
    }

    @Test
    public void openDWinPlacesThePageBetweenHeadAndBottomAndThePageResizesThem() {
        Activity opener = BossPage.open(WebNormalActivity.class).activity;
        // openDWin starts DWebNormalActivity, which loads headPath in hyHeadWebFrame and turns
        // headHeight 50 and bottomHeight 20 into the main frame's top and bottom margins in dp.
        page(opener).boss.openDWin("{\"path\":\"boss/d.html\",\"title\":\"D\",\"headPath\":\"boss/dhead.html\","
                + "\"headHeight\":50,\"bottomHeight\":20}");
        IntentForResult started = opened(opener);
        assertEquals(DWebNormalActivity.class.getName(), started.intent.getComponent().getClassName());

        ActivityController<DWebNormalActivity> created = Robolectric.buildActivity(DWebNormalActivity.class, started.intent)
                .create();
        HyWebFrame head = (HyWebFrame) created.get().findViewById(R.id.hyHeadWebFrame);
        assertEquals(ROOT + "/boss/dhead.html", BossPage.of(head).js());
        assertEquals(ROOT + "/boss/d.html", page(created.get()).js());
        DWebNormalActivity d = created.start().postCreate(null).resume().visible().get();
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) frame(d).getLayoutParams();
        assertEquals((int) DensityUtil.dpToPx(50), p.topMargin);
        assertEquals((int) DensityUtil.dpToPx(20), p.bottomMargin);

        // p is read before the resets, so they must change the same params in place; a bottom
        // height of 0 leaves no bottom margin.
        BossPage.of(head).boss.resetHeadWebHeight(80);
        page(d).boss.resetBottomWebHeight(0);
        assertEquals((int) DensityUtil.dpToPx(80), p.topMargin);
        assertEquals(0, p.bottomMargin);
    }

    @Test
    public void openTwoWebWinStacksHeadAndContentPages() {
        Activity opener = BossPage.open(WebNormalActivity.class).activity;
        page(opener).boss.openTwoWebWin("{\"headPath\":\"boss/top.html\",\"headHeight\":60,\"contentPath\":\"boss/body.html\"}");
        TwoWebActivity two = Robolectric.buildActivity(TwoWebActivity.class, opened(opener).intent).create().get();

        // The head and content frames are children 0 and 1 of the layout root; the head has a
        // positive height, and each frame has its own bridge.
        ViewGroup root = (ViewGroup) ((ViewGroup) two.findViewById(android.R.id.content)).getChildAt(0);
        HyWebFrame head = (HyWebFrame) root.getChildAt(0);
        HyWebFrame content = (HyWebFrame) root.getChildAt(1);
        assertEquals(ROOT + "/boss/top.html", BossPage.of(head).js());
        assertEquals(ROOT + "/boss/body.html", BossPage.of(content).js());
        assertTrue(head.getLayoutParams().height > 0);
        assertTrue(BossPage.of(content).boss != null && BossPage.of(content).boss != BossPage.of(head).boss);
    }

    @Test
    public void openNativeWinStartsTheNamedActivityAndIgnoresAnUnknownOne() {
        Activity opener = BossPage.open(WebNormalActivity.class).activity;
        // openNativeWin takes a fully qualified activity class name and starts that activity with
        // the same request code; an unknown class must start nothing and must not throw.
        page(opener).boss.openNativeWin("{\"androidActivity\":\"com.solvelio.Activity.GuideActivity\"}");
        IntentForResult started = opened(opener);
        assertEquals("com.solvelio.Activity.GuideActivity", started.intent.getComponent().getClassName());
        assertEquals(4660, started.requestCode);

        page(opener).boss.openNativeWin("{\"androidActivity\":\"com.solvelio.NoSuchActivity\"}");
        assertNull(opened(opener));
    }

    @Test
    public void linkLoadsInThePageWebsiteOpensTheBrowserAndBackPressGoesToThePageWhileInterrupted() {
        Activity win = BossPage.open(WebNormalActivity.class).activity;
        WebView web = page(win).web;
        // A link under ROOT is not overridden, so it loads in the page; androidTurnToWebsite
        // instead sends an ACTION_VIEW intent with the address.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, ROOT + "/boss/detail.html"));
        page(win).boss.androidTurnToWebsite("https://www.example.com/help");
        idle();
        Intent browser = shadowOf(win).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.com/help", browser.getDataString());

        // The flag is the string true or false. While it is true, back goes to the page as
        // androidBackPressCallback and the window stays open; false restores the normal finish.
        page(win).boss.setAndroidBackPressInterrupt("true");
        idle();
        win.onBackPressed();
        assertEquals("javascript:nativeCore.androidBackPressCallback()", page(win).js());
        assertFalse(win.isFinishing());

        page(win).boss.setAndroidBackPressInterrupt("false");
        idle();
        win.onBackPressed();
        assertTrue(win.isFinishing());
    }
}
