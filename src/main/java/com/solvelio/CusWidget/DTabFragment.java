/*
 * Tab page that can place a second web view above the main one. setPageArgs must run before
 * onActivityCreated; when a head url is set, that step builds a HyWebFrame with its own bridge,
 * inserts it above the main hyWebFrame and loads the url under the web root. Both bridges send
 * key/value commands to onPair, which resizes the head or the main page's bottom margin through
 * updateHeights.
 */
package com.solvelio.CusWidget;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.logutil.DensityUtil;
import com.solvelio.HybridCore.AppPrefs;
import com.solvelio.HybridCore.HyWebFrame;
import com.solvelio.HybridCore.HybridJsBridge;
import com.solvelio.HybridCore.JsObjModelHelper;
import com.solvelio.R;
import com.solvelio.callback.KeyValueCallback;

/**
 * 带头部页面的标签页: 头部页面高 headHeight, 主页面底部留出 bottomHeight (dp), 页面可用
 * resetHeadWebHeight / resetBottomWebHeight 改变它们.
 */
public class DTabFragment extends TabFragment implements KeyValueCallback {
    private String headUrl;
    private int headHeight, bottomHeight;
    private HyWebFrame headWebFrame;

    public void setPageArgs(String headUrl, int headHeight, int bottomHeight) {
        this.headUrl = headUrl;
        this.headHeight = headHeight;
        this.bottomHeight = bottomHeight;
    }

    public void setLoadArgs(String url, boolean hideActionbar, String title) {
        // Forwards to the inherited three-argument setPageArgs, not the head overload above.
        setPageArgs(url, hideActionbar, title);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        jsBridge.onJsCmdByKeyValue = this;
        if (!TextUtils.isEmpty(headUrl)) {
            headWebFrame = new HyWebFrame(getActivity());
            HybridJsBridge core = JsObjModelHelper.create(getActivity());
            core.onJsCmdByKeyValue = this;
            headWebFrame.webView.initWebView(core, false);
            // The root view must be a LinearLayout holding R.id.hyWebFrame; inserting at that
            // child's index puts the head right above it.
            LinearLayout root = (LinearLayout) getView();
            root.addView(headWebFrame, root.indexOfChild(root.findViewById(R.id.hyWebFrame)));
            // The address is the web root, a slash, then headUrl.
            headWebFrame.webView.getRefreshableView().loadUrl(AppPrefs.getWebRoot(getActivity()) + "/" + headUrl);
        }
        updateHeights();
    }

    private void updateHeights() {
        if (headWebFrame != null) {
            headWebFrame.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) DensityUtil.dpToPx(headHeight)));
        }
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) getView().findViewById(R.id.hyWebFrame).getLayoutParams();
        // Values are in dp: bottomHeight 50 at density 3 gives a 150 px margin.
        p.bottomMargin = (int) DensityUtil.dpToPx(bottomHeight);
        getView().requestLayout();
    }

    @Override
    public void onPair(String key, String value) {
        if (key.equals("HYBJsObjCModel_resetHeadWebHeight")) {
            // A non-numeric value makes parseInt throw NumberFormatException.
            headHeight = Integer.parseInt(value);
            updateHeights();
        } else if (key.equals("HYBJsObjCModel_resetBottomWebHeight")) {
            bottomHeight = Integer.parseInt(value);
            updateHeights();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (headWebFrame != null) {
            // Only the head web view this class created is destroyed here.
            headWebFrame.webView.destroyWebView();
        }
    }
}
