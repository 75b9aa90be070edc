/*
 * Gives tests one handle on a hybrid page window: its Activity, its WebView and the
 * HYBJsObjCModelBoss that the WebView exposes under the name NativeObj. open stores the bridge
 * class and the web root in the app's prefs before building the activity. call, js, nextJs and
 * waitJs then drive bridge calls from another thread. They read the script the app handed back
 * through the web view's last loaded URL. The static helpers find and tap dialogs and wait on
 * conditions while pumping the paused main looper.
 */
package com.briveno.wukongzhujiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import com.solvelio.Activity.WebNormalActivity;
import com.solvelio.HybridCore.AppPrefs;
import com.solvelio.HybridCore.HyWebFrame;
import com.solvelio.HybridCore.JsObjModelHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Test helper: a window of the app whose page talks to HYBJsObjCModelBoss, as ConfigManager sets it up. */
public class BossPage {
    /**
     * The web root that open saves to AppPrefs and the prefix of the page URL it starts.
     */
    public static final String ROOT = "https://upgrade.example/_hybrid_2_1/HuaTi";
    public final Activity activity;
    public final HYBJsObjCModelBoss boss;
    public final WebView web;

    private BossPage(Activity activity, WebView web) {
        this.activity = activity;
        this.web = web;
        // The bridge is read back from the shadow WebView, so a page that never registered
        // NativeObj gives null here.
        this.boss = (HYBJsObjCModelBoss) shadowOf(web).getJavascriptInterface("NativeObj");
    }

    /** The page's window, started as openWin starts it. */
    public static BossPage open(Class<? extends Activity> type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        intent.putExtra("url", ROOT + "/boss/page.html");
        intent.putExtra("title", "");
        return open(intent);
    }

    /** A window started with this intent (e.g. one that a page's open… command sent). */
    public static BossPage open(Intent intent) {
        // Both prefs are written before setup, because setup is where the window creates its page.
        JsObjModelHelper.saveJsObjModelClass(RuntimeEnvironment.getApplication(), HYBJsObjCModelBoss.class);
        AppPrefs.saveWebRoot(RuntimeEnvironment.getApplication(), ROOT);
        Activity a = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
        try {
            // the page's web view, also where a window has taken its frame out (ChatListActivity)
            java.lang.reflect.Field web = WebNormalActivity.class.getDeclaredField("webView");
            web.setAccessible(true);
            return new BossPage(a, (WebView) web.get(a));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The page in this frame of a window (a head page, a tab's page). */
    public static BossPage of(HyWebFrame frame) {
        // The frame's context is cast to Activity, so a frame built with a wrapped context would
        // fail the cast.
        return new BossPage((Activity) frame.getContext(), frame.webView.getRefreshableView());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs a page's call on a thread of its own, as the WebView's bridge thread does, then lets the UI work. */
    void call(final Runnable command) throws InterruptedException {
        Thread t = new Thread(command);
        t.start();
        // join comes before idle: whatever the call posted to the main looper is queued by the
        // time join returns, and idle then runs it.
        t.join();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last script the app ran in the page. */
    public String js() {
        // Idles first, so scripts posted by earlier calls are loaded before the read.
        idle();
        return shadowOf(web).getLastLoadedUrl();
    }

    /** The next script that the UI thread runs in the page, the tasks after it left waiting. */
    String nextJs() {
        String before = shadowOf(web).getLastLoadedUrl();
        // The comparison is by reference, so a newly loaded script ends the loop even when its
        // text equals the previous one. Tasks run one at a time, so a later script stays queued.
        // An example is the close callback that js() reads after the choice callback.
        while (before == shadowOf(web).getLastLoadedUrl() && !shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        return shadowOf(web).getLastLoadedUrl();
    }

    /** Lets the UI thread work until the page has been handed this script (at most 10 s). */
    void waitJs(String script) throws InterruptedException {
        // At most 200 rounds of 50 ms. js() idles each round, so work posted from other threads
        // meanwhile is picked up.
        for (int i = 0; i < 200 && !script.equals(js()); i++) {
            Thread.sleep(50);
        }
        assertEquals(script, js());
    }

    /** The window that the page's last open… command started. */
    public BossPage opened() {
        idle();
        // Takes the oldest unread intent started by this activity and opens it as a new page.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertTrue("no window opened", next != null);
        return open(next);
    }

    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Requires the latest dialog to still be showing, so a dismissed one fails here.
        assertTrue("no dialog shown", d != null && d.isShowing());
        return d;
    }

    /** Taps row i of the recycler list of the dialog shown last. */
    static void tapRow(int listId, int i) {
        RecyclerView list = (RecyclerView) dialog().findViewById(listId);
        // RecyclerView creates view holders only during layout, so an exact 480 by 800 measure and
        // layout pass is forced before row i is looked up.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(i).itemView.performClick();
    }

    /** Lets the UI and the other threads work until the condition holds (at most 15 s). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            // Advancing the clock by 10 ms runs delayed UI tasks, and the sleep below gives real
            // threads time. Across 300 rounds this adds up to at least 15 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
