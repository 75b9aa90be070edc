/*
 * Boots the app under Robolectric the way a device would and reports what ended up visible. start
 * resolves the launcher activity through the package manager. It then keeps draining the main
 * looper and sleeping so that real threads can progress, and polls for a dialog or for a loaded
 * URL in the first HyWebFrame's web view. views walks the view tree for a type, and texts reduces
 * what it finds to the visible strings for the printout.
 */
package com.briveno.wukongzhujiao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.solvelio.HybridCore.HyWebFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app, not a test (scripts/start.sh runs it; pom.xml leaves it out of the test run): the Application
 * from the manifest, then the launcher that the package manager names, until the first page loads or a dialog
 * shows; prints what is on screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLaunch {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage reads the manifest's launcher entry, so the activity class is
        // not hard-coded. It is loaded by name and narrowed to Activity so that buildActivity can
        // take it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        WebView web = null;
        Dialog dialog = null;
        // At most 600 rounds of 50 ms, roughly 30 s of wall time. The loop stops as soon as any
        // dialog exists or a web view has a last loaded URL.
        for (int i = 0; i < 600 && dialog == null && (web == null || shadowOf(web).getLastLoadedUrl() == null); i++) {
            // idle runs every task queued on the paused main looper. The sleep then gives real
            // threads, such as network or file work, time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            dialog = ShadowDialog.getLatestDialog();
            // The frame is searched for again each round because it can appear in the window only
            // after asynchronous work. Only the first frame found is used.
            List<View> frames = views(activity.getWindow().getDecorView(), HyWebFrame.class);
            web = frames.isEmpty() ? null : ((HyWebFrame) frames.get(0)).webView.getRefreshableView();
        }
        System.out.println("Application: " + app.getClass().getName());
        System.out.println("Activity:    " + activity.getClass().getName());
        System.out.println("Texts:       " + texts(activity.getWindow().getDecorView()));
        System.out.println("Web view:    " + (web == null ? "none" : shadowOf(web).getLastLoadedUrl()));
        if (dialog != null) {
            System.out.println("Dialog:      " + texts(dialog.getWindow().getDecorView()));
        }
    }

    /** The texts that the views under root show. */
    private static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (View v : views(root, TextView.class)) {
            CharSequence text = ((TextView) v).getText();
            // Hidden views and empty texts are skipped, so the printout lists only what a user
            // would read.
            if (v.isShown() && text.length() > 0) texts.add(text.toString());
        }
        return texts;
    }

    /**
     * Depth-first and pre-order: the root comes before its children, and children come in index
     * order. A match is still descended into, so nested matches are all returned.
     */
    private static List<View> views(View v, Class<?> type) {
        List<View> found = new ArrayList<>();
        if (type.isInstance(v)) found.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) found.addAll(views(((ViewGroup) v).getChildAt(i), type));
        }
        return found;
    }
}
