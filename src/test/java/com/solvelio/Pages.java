package com.solvelio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.briveno.wukongzhujiao.HYBJsObjCModelBoss;
import com.solvelio.Activity.WebNormalActivity;
import com.solvelio.HybridCore.AppPrefs;
import com.solvelio.HybridCore.HyWebFrame;
import com.solvelio.HybridCore.HybridJsBridge;
import com.solvelio.HybridCore.JsObjModelHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test helper: windows started with the extras the bridge sends, the bridge each page got, and what it loads. */
final class Pages {
    static final String ROOT = "https://upgrade.example/_hybrid_2_1/HuaTi";

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's bridge class and the web root, as ConfigManager stores them at start. */
    static void register() {
        JsObjModelHelper.saveJsObjModelClass(app(), HYBJsObjCModelBoss.class);
        AppPrefs.saveWebRoot(app(), ROOT);
    }

    /** A WebNormalActivity with the extras openWin gives it. */
    static WebNormalActivity openWin(String path, String title) {
        Intent intent = new Intent(app(), WebNormalActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("inputMode", 0);
        intent.putExtra("url", ROOT + "/" + path);
        intent.putExtra("headPath", "");
        intent.putExtra("androidHeight", 0);
        return start(WebNormalActivity.class, intent);
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Created only: the pages' own URLs are still the last ones loaded (resume then loads phoneAppReShow). */
    static <T extends Activity> ActivityController<T> create(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).create();
    }

    static <T extends Activity> T show(ActivityController<T> created) {
        return created.start().postCreate(null).resume().visible().get();
    }

    static WebView web(HyWebFrame frame) {
        return frame.webView.getRefreshableView();
    }

    static HybridJsBridge bridge(HyWebFrame frame) {
        return (HybridJsBridge) shadowOf(web(frame)).getJavascriptInterface("NativeObj");
    }

    static String lastUrl(HyWebFrame frame) {
        idle();
        return shadowOf(web(frame)).getLastLoadedUrl();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
