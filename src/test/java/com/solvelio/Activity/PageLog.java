/*
 * Records every URL given to a WebView's loadUrl in a static list and offers main-looper helpers
 * for waiting on asynchronous app work. until idles the looper, checks its condition and sleeps 20
 * ms, for up to 1000 rounds, failing with the list of loaded URLs; await builds on until to find a
 * URL by prefix. The list outlives each test, so tests that read it call clear first.
 */
package com.solvelio.Activity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test helper: a web view shadow that keeps every URL the app loads (a page's script does not run here, so what the
 * app tells a page is the javascript: URL).
 */
@Implements(WebView.class)
public class PageLog extends ShadowWebView {
    /**
     * Copy-on-write, so iteration in await never fails while a load adds a URL.
     */
    static final List<String> loaded = new CopyOnWriteArrayList<String>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        loaded.add(url);
        // Passing the call on keeps ShadowWebView's own record, which getLastLoadedUrl reads.
        super.loadUrl(url);
    }

    /** Forgets what earlier tests loaded, and FileProvider's roots (a static map; each test has other storage folders). */
    static void clear() {
        loaded.clear();
        try {
            // Reaches FileProvider's private static sCache by reflection and empties it; a missing
            // field or denied access turns into a test failure.
            java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the app has loaded a URL starting with prefix; returns the first such URL. */
    static String await(final String prefix) {
        // One-element array, so the anonymous class can hand the matching URL back to await.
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
        // 1000 rounds of a 20 ms sleep give the 20 s bound, not counting the time idling itself
        // takes.
        for (int i = 0; i < 1000; i++) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and falls through to fail.
                break;
            }
        }
        fail("never: " + what + "; pages were told " + loaded);
    }
}
