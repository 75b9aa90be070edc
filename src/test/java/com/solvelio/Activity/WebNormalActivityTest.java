package com.solvelio.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.solvelio.CusWidget.ActionbarBack;
import com.solvelio.HybridCore.AppPrefs;
import com.solvelio.HybridCore.HyWebFrame;
import com.solvelio.HybridCore.HybridJsBridge;
import com.solvelio.HybridCore.JsObjModelHelper;
import com.solvelio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A window opened as HybridJsBridge.openWin opens it: the page's web view with the bridge, and the title bar. */
@RunWith(RobolectricTestRunner.class)
public class WebNormalActivityTest {

    @Test
    public void openWinShowsPageAndTitleBar() {
        JsObjModelHelper.saveJsObjModelClass(RuntimeEnvironment.getApplication(), HybridJsBridge.class);
        AppPrefs.saveWebRoot(RuntimeEnvironment.getApplication(), "https://upgrade.example/_hybrid_2_1/HuaTi");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebNormalActivity.class);
        intent.putExtra("url", AppPrefs.getWebRoot(RuntimeEnvironment.getApplication()) + "/boss/list.html");
        intent.putExtra("title", "List");
        intent.putExtra("inputMode", 0);
        WebNormalActivity activity = Robolectric.buildActivity(WebNormalActivity.class, intent).setup().get();

        ActionbarBack bar = (ActionbarBack) activity.findViewById(R.id.actionbar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("List", ((TextView) bar.titleView).getText().toString());
        WebView web = ((HyWebFrame) activity.findViewById(R.id.hyWebFrame)).webView.getRefreshableView();
        assertTrue(shadowOf(web).getJavascriptInterface("NativeObj") instanceof HybridJsBridge);
        assertTrue(shadowOf(web).getWebViewClient() != null);
    }
}
