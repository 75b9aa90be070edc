/*
 * Drives a web window's JS bridge the way a page would and checks the pull-to-refresh view and the
 * loading indicators it controls. setUp opens a WebNormalActivity through BossPage and keeps its
 * HyWebFrame and bridge. The tests call bridge methods and run idle() before reading views, then
 * check the pull mode, the refresh header animation, the progress overlay and the LoadingDialog.
 */
package com.solvelio;

import static com.briveno.wukongzhujiao.BossPage.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.AnimationDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briveno.wukongzhujiao.BossPage;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.internal.MyLoadingLayout;
import com.solvelio.Activity.WebNormalActivity;
import com.solvelio.CusWidget.LoadingDialog;
import com.solvelio.HybridCore.HyWebFrame;
import com.solvelio.HybridCore.HybWebView;
import com.solvelio.HybridCore.HybridJsBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Pull to refresh as a page sets it up, its loading animation, and the two loading indicators. */
@RunWith(RobolectricTestRunner.class)
public class PullLoadingTest {
    private BossPage win;
    private HyWebFrame frame;
    private HybridJsBridge page;

    @Before
    public void setUp() {
        win = BossPage.open(WebNormalActivity.class);
        frame = (HyWebFrame) win.activity.findViewById(R.id.hyWebFrame);
        page = win.boss;
    }

    /** A finger drawn down the page from its top. */
    private static boolean pullDown(HybWebView view) {
        // Feeds one gesture by hand: a down at y=10, then 23 moves from y=40 to y=700 in 30 px
        // steps, each timed y ms after the down, then an up at y=700. Each move goes to
        // onInterceptTouchEvent, as a parent would send it, and then to onTouchEvent; the result
        // is true once any move was intercepted as a pull.
        long t = SystemClock.uptimeMillis();
        view.onInterceptTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        boolean dragged = false;
        for (int y = 40; y <= 700; y += 30) {
            MotionEvent move = MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0);
            // Once dragged is true the || skips onInterceptTouchEvent, so later moves reach only
            // onTouchEvent.
            dragged = dragged || view.onInterceptTouchEvent(move);
            view.onTouchEvent(move);
        }
        view.onTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, 100, 700, 0));
        return dragged;
    }

    @Test
    public void pullCallsThePageAndShowsTheLoadingAnimationUntilRefreshComplete() {
        // Each call replaces the mode: true gives both ends, false gives only the start.
        page.iniPull(true);
        idle();
        assertEquals(Mode.BOTH, frame.webView.getMode());
        page.iniPull(false);
        idle();
        assertEquals(Mode.PULL_FROM_START, frame.webView.getMode());

        assertTrue(pullDown(frame.webView));
        assertEquals("javascript:nativeCore.pullStartCallBack()", win.js());
        assertTrue(frame.webView.isRefreshing());
        // Child 0 is cast to the header layout; its centre LinearLayout's first child holds the
        // four-frame animation, which must run while refreshing and stop at onRefreshComplete.
        MyLoadingLayout header = (MyLoadingLayout) frame.webView.getChildAt(0);
        ImageView image = (ImageView) ((LinearLayout) header.findViewById(R.id.pull_to_refresh_center_LinearLayout)).getChildAt(0);
        AnimationDrawable animation = (AnimationDrawable) image.getDrawable();
        assertEquals(4, animation.getNumberOfFrames());
        assertTrue(animation.isRunning());

        page.onRefreshComplete();
        idle();
        assertFalse(frame.webView.isRefreshing());
        assertFalse(animation.isRunning());

        // With DISABLED the same gesture is no longer intercepted.
        page.iniNoPull();
        idle();
        assertEquals(Mode.DISABLED, frame.webView.getMode());
        assertFalse(pullDown(frame.webView));
    }

    @Test
    public void webLoadingOverlayAndOtherLoadingDialogShowAndHide() {
        // The drawable is read once, so both asserts see the same animation start and stop along
        // with the overlay.
        AnimationDrawable overlay = (AnimationDrawable) frame.animationView.getDrawable();
        page.isShowWebLoading(true);
        idle();
        assertEquals(View.VISIBLE, frame.progressView.getVisibility());
        assertTrue(overlay.isRunning());
        page.isShowWebLoading(false);
        idle();
        assertEquals(View.GONE, frame.progressView.getVisibility());
        assertFalse(overlay.isRunning());

        // The argument is JSON: isShow shows or hides the dialog and msg fills R.id.tv. The dialog
        // is checked without idle(), and the hide call must act on the same instance.
        page.isShowWebOtherLoading("{\"isShow\":true,\"msg\":\"Saving\"}");
        LoadingDialog dialog = (LoadingDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Saving", ((TextView) dialog.findViewById(R.id.tv)).getText().toString());
        page.isShowWebOtherLoading("{\"isShow\":false,\"msg\":\"\"}");
        assertFalse(dialog.isShowing());
    }
}
