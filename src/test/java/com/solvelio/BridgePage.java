package com.solvelio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.solvelio.Activity.WebNormalActivity;
import com.solvelio.HybridCore.AppPrefs;
import com.solvelio.HybridCore.HyWebFrame;
import com.solvelio.HybridCore.HybridJsBridge;
import com.solvelio.HybridCore.JsObjModelHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A window opened as the bridge's openWin opens it, with the NativeObj its page calls and the script it last got. */
class BridgePage {
    final WebNormalActivity activity;
    final HybridJsBridge bridge;
    final WebView web;

    BridgePage(String path) {
        JsObjModelHelper.saveJsObjModelClass(RuntimeEnvironment.getApplication(), HybridJsBridge.class);
        AppPrefs.saveWebRoot(RuntimeEnvironment.getApplication(), "https://upgrade.example/_hybrid_2_1/HuaTi");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebNormalActivity.class);
        intent.putExtra("url", AppPrefs.getWebRoot(RuntimeEnvironment.getApplication()) + "/" + path);
        intent.putExtra("title", path);
        activity = Robolectric.buildActivity(WebNormalActivity.class, intent).setup().get();
        web = ((HyWebFrame) activity.findViewById(R.id.hyWebFrame)).webView.getRefreshableView();
        bridge = (HybridJsBridge) shadowOf(web).getJavascriptInterface("NativeObj");
    }

    /** The last URL the page's web view loaded, once the main thread has run what was posted to it. */
    String lastJs() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getLastLoadedUrl();
    }
}
