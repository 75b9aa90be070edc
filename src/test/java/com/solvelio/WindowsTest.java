package com.solvelio;

import static com.solvelio.Pages.ROOT;
import static com.solvelio.Pages.bridge;
import static com.solvelio.Pages.idle;
import static com.solvelio.Pages.lastUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.logutil.DensityUtil;
import com.solvelio.Activity.DWebNormalActivity;
import com.solvelio.Activity.TwoWebActivity;
import com.solvelio.Activity.WebNormalActivity;
import com.solvelio.HybridCore.HyWebFrame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** J2: windows a page opens through NativeObj, and closeWin's result handed back to the opener. */
@RunWith(RobolectricTestRunner.class)
public class WindowsTest {

    @Before
    public void setUp() {
        Pages.register();
    }

    private static HyWebFrame frame(Activity a) {
        return (HyWebFrame) a.findViewById(R.id.hyWebFrame);
    }

    private static IntentForResult opened(Activity a) {
        idle();
        return shadowOf(a).getNextStartedActivityForResult();
    }

    @Test
    public void openWinWithHeadThenCloseWinCallsBackTheOpener() {
        WebNormalActivity opener = Pages.openWin("boss/list.html", "List");
        bridge(frame(opener)).openWin("{\"path\":\"boss/detail.html\",\"title\":\"Detail\","
                + "\"headPath\":\"boss/head.html\",\"androidHeight\":40}");
        IntentForResult started = opened(opener);
        assertEquals(4660, started.requestCode);
        assertEquals(ROOT + "/boss/detail.html", started.intent.getStringExtra("url"));

        ActivityController<WebNormalActivity> created = Pages.create(WebNormalActivity.class, started.intent);
        HyWebFrame head = (HyWebFrame) ((LinearLayout) created.get().findViewById(R.id.lyContent)).getChildAt(1);
        assertEquals(ROOT + "/boss/head.html", lastUrl(head));
        WebNormalActivity child = Pages.show(created);
        assertEquals((int) DensityUtil.dpToPx(40), head.getLayoutParams().height);
        bridge(head).resetHeadWebHeight(60);
        assertEquals((int) DensityUtil.dpToPx(60), head.getLayoutParams().height);

        bridge(frame(child)).closeWin("it's done");
        idle();
        assertTrue(child.isFinishing());
        shadowOf(opener).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        assertEquals("javascript:nativeCore.closeCallBack('it\\'s done')", lastUrl(frame(opener)));
    }

    @Test
    public void openWinInRootClearsTheTaskAndIscloseFinishesTheOpener() {
        WebNormalActivity opener = Pages.openWin("boss/list.html", "List");
        bridge(frame(opener)).openWinInRoot("{\"path\":\"boss/home.html\",\"title\":\"Home\"}");
        IntentForResult root = opened(opener);
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, root.intent.getFlags());
        assertEquals(ROOT + "/boss/home.html", root.intent.getStringExtra("url"));
        assertFalse(opener.isFinishing());

        bridge(frame(opener)).openWin("{\"path\":\"boss/next.html\",\"isclose\":true}");
        assertEquals("", opened(opener).intent.getStringExtra("title"));
        assertTrue(opener.isFinishing());
    }

    @Test
    public void openDWinPlacesThePageBetweenHeadAndBottomAndThePageResizesThem() {
        WebNormalActivity opener = Pages.openWin("boss/list.html", "List");
        bridge(frame(opener)).openDWin("{\"path\":\"boss/d.html\",\"title\":\"D\",\"headPath\":\"boss/dhead.html\","
                + "\"headHeight\":50,\"bottomHeight\":20}");
        IntentForResult started = opened(opener);
        assertEquals(DWebNormalActivity.class.getName(), started.intent.getComponent().getClassName());

        ActivityController<DWebNormalActivity> created = Pages.create(DWebNormalActivity.class, started.intent);
        HyWebFrame head = (HyWebFrame) created.get().findViewById(R.id.hyHeadWebFrame);
        assertEquals(ROOT + "/boss/dhead.html", lastUrl(head));
        assertEquals(ROOT + "/boss/d.html", lastUrl(frame(created.get())));
        DWebNormalActivity d = Pages.show(created);
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) frame(d).getLayoutParams();
        assertEquals((int) DensityUtil.dpToPx(50), p.topMargin);
        assertEquals((int) DensityUtil.dpToPx(20), p.bottomMargin);

        bridge(head).resetHeadWebHeight(80);
        bridge(frame(d)).resetBottomWebHeight(0);
        assertEquals((int) DensityUtil.dpToPx(80), p.topMargin);
        assertEquals(0, p.bottomMargin);
    }

    @Test
    public void openTwoWebWinStacksHeadAndContentPages() {
        WebNormalActivity opener = Pages.openWin("boss/list.html", "List");
        bridge(frame(opener)).openTwoWebWin("{\"headPath\":\"boss/top.html\",\"headHeight\":60,\"contentPath\":\"boss/body.html\"}");
        TwoWebActivity two = Pages.create(TwoWebActivity.class, opened(opener).intent).get();

        ViewGroup root = (ViewGroup) ((ViewGroup) two.findViewById(android.R.id.content)).getChildAt(0);
        HyWebFrame head = (HyWebFrame) root.getChildAt(0);
        HyWebFrame content = (HyWebFrame) root.getChildAt(1);
        assertEquals(ROOT + "/boss/top.html", lastUrl(head));
        assertEquals(ROOT + "/boss/body.html", lastUrl(content));
        assertTrue(head.getLayoutParams().height > 0);
        assertTrue(bridge(content) != null && bridge(content) != bridge(head));
    }

    @Test
    public void openNativeWinStartsTheNamedActivityAndIgnoresAnUnknownOne() {
        WebNormalActivity opener = Pages.openWin("boss/list.html", "List");
        bridge(frame(opener)).openNativeWin("{\"androidActivity\":\"com.solvelio.Activity.GuideActivity\"}");
        IntentForResult started = opened(opener);
        assertEquals("com.solvelio.Activity.GuideActivity", started.intent.getComponent().getClassName());
        assertEquals(4660, started.requestCode);

        bridge(frame(opener)).openNativeWin("{\"androidActivity\":\"com.solvelio.NoSuchActivity\"}");
        assertNull(opened(opener));
    }

    @Test
    public void websiteOpensTheBrowserAndBackPressGoesToThePageWhileInterrupted() {
        WebNormalActivity win = Pages.openWin("boss/list.html", "List");
        bridge(frame(win)).androidTurnToWebsite("https://www.example.com/help");
        idle();
        Intent browser = shadowOf(win).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.com/help", browser.getDataString());

        bridge(frame(win)).setAndroidBackPressInterrupt("true");
        idle();
        win.onBackPressed();
        assertEquals("javascript:nativeCore.androidBackPressCallback()", lastUrl(frame(win)));
        assertFalse(win.isFinishing());

        bridge(frame(win)).setAndroidBackPressInterrupt("false");
        idle();
        win.onBackPressed();
        assertTrue(win.isFinishing());
    }
}
