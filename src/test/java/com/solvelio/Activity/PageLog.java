package com.solvelio.Activity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.solvelio.HybridCore.AppPrefs;
import com.solvelio.HybridCore.HybridJsBridge;
import com.solvelio.HybridCore.JsObjModelHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test helper: a web view shadow that keeps every URL the app loads (a page's script does not run here, so what the
 * app tells a page is the javascript: URL), and a window opened as the bridge's openWin opens it.
 */
@Implements(WebView.class)
public class PageLog extends ShadowWebView {
    static final List<String> loaded = new CopyOnWriteArrayList<String>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        loaded.add(url);
        super.loadUrl(url);
    }

    static WebNormalActivity openWin(String path) {
        loaded.clear();
        try { // FileProvider keeps its roots in a static map; each test has other storage folders
            java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        JsObjModelHelper.saveJsObjModelClass(RuntimeEnvironment.getApplication(), HybridJsBridge.class);
        AppPrefs.saveWebRoot(RuntimeEnvironment.getApplication(), "https://upgrade.example/_hybrid_2_1/HuaTi");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebNormalActivity.class);
        intent.putExtra("url", AppPrefs.getWebRoot(RuntimeEnvironment.getApplication()) + "/" + path);
        intent.putExtra("title", "Page");
        return Robolectric.buildActivity(WebNormalActivity.class, intent).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the app has loaded a URL starting with prefix; returns the first such URL. */
    static String await(final String prefix) {
        final String[] found = new String[1];
        until("a page told " + prefix, new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                for (String url : loaded) {
                    if (url.startsWith(prefix)) {
                        found[0] = url;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    /** Runs the main thread until done says so (work in other threads posts back to it), at most 20 s. */
    static void until(String what, BooleanSupplier done) {
        for (int i = 0; i < 1000; i++) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail("never: " + what + "; pages were told " + loaded);
    }
}
