/*
 * Fragment that hosts one hybrid web page with a styled title bar, and lets the page's script set
 * the bar's left, title, right and second-right buttons through callback interfaces. setPageArgs
 * must store the URL, title and hide flag before onActivityCreated. onActivityCreated styles the
 * bar from shared preferences, sets up the web view with a JS bridge and its listeners, and loads
 * the URL. Taps on bar buttons call the matching nativeCore function in the page through
 * javascript: URLs. A load failure swaps the web frame for a retry image.
 */
package com.solvelio.CusWidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solvelio.HybridCore.AppPrefs;
import com.solvelio.HybridCore.HyWebFrame;
import com.solvelio.HybridCore.HybWebView;
import com.solvelio.HybridCore.HybridJsBridge;
import com.solvelio.HybridCore.JsObjModelHelper;
import com.solvelio.R;
import com.solvelio.callback.ActionCallback;
import com.solvelio.callback.BarTitleListener;
import com.solvelio.callback.BarRightListener;
import com.solvelio.callback.StringCallback;
import com.logutil.PermissionManager;

import net.tsz.afinal.FinalBitmap;

/***
 * 创建fragment
 *
 */
public class TabFragment extends Fragment implements StringCallback, BarRightListener, BarTitleListener {
    private String url, title;
    private boolean hideTitleBar;
    private HybWebView webView;
    public HybridJsBridge jsBridge;
    private View rootView;
    private ActionbarTitle actionBar;
    private FinalBitmap bitmapLoader;
    private ImageView failImage;
    private HyWebFrame webFrame;
    private OnViewCreatedListener viewListener;

    /**
     * Clicks do nothing if the web view has not been set up yet.
     */
    private android.view.View.OnClickListener rightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (webView != null && webView.getRefreshableView() != null)
                webView.getRefreshableView()
                        .loadUrl("javascript:nativeCore.barRightClick()");

        }
    };

    private android.view.View.OnClickListener secondRightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (webView != null && webView.getRefreshableView() != null)
                webView.getRefreshableView()
                        .loadUrl("javascript:nativeCore.setBarSecRightButtonCallback()");

        }
    };

    private android.view.View.OnClickListener leftClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (webView != null && webView.getRefreshableView() != null)
                webView.getRefreshableView()
                        .loadUrl("javascript:nativeCore.barLeftClick()");
        }
    };

    public void setViewListener(OnViewCreatedListener viewListener) {
        this.viewListener = viewListener;
    }

    /**
     * Called with the left button's content; any value containing ".png" is treated as an image
     * path under the web root, so "back.png" loads from the web root + "/back.png", and other text
     * becomes the button label.
     */
    @Override
    public void onResult(String content) {
        if (content.contains(".png")) {
            actionBar.leftButton.setVisibility(View.GONE);
            actionBar.leftIconButton.setVisibility(View.VISIBLE);
            bitmapLoader.display(actionBar.leftIconButton,
                    AppPrefs.getWebRoot(getActivity()) + "/" + content);
            actionBar.leftIconButton.setOnClickListener(leftClickListener);
        } else {
            actionBar.leftIconButton.setVisibility(View.GONE);
            actionBar.leftButton.setVisibility(View.VISIBLE);
            actionBar.leftButton.setText(content);
            actionBar.leftButton.setOnClickListener(leftClickListener);
        }
    }

    /***
     * 初始工参数
     *
     * @param pageUrl
     * @param hide
     * @param _title
     */
    public void setPageArgs(String pageUrl, boolean hide, String _title) {
        url = pageUrl;
        hideTitleBar = hide;
        title = _title;
    }

    @Override
    public void setBarTitle(String content) {
        actionBar.titleView.setText(content);

        // Each call replaces the title's click listener with one that calls nativeCore.titleClick
        // in the page.
        actionBar.titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView != null && webView.getRefreshableView() != null)
                    webView
                            .getRefreshableView().loadUrl("javascript:nativeCore.titleClick()");
            }
        });
    }

    @Override
    public void setBarRightButton(String content) {
        // Only one of the text and icon forms is visible at a time; both call rightClickListener.
        if (content.contains(".png")) {
            actionBar.rightButton.setVisibility(View.GONE);

            actionBar.rightIcon.setVisibility(View.VISIBLE);
            bitmapLoader.display(actionBar.rightIcon, AppPrefs.getWebRoot(getActivity()) + "/" + content);
            actionBar.rightIcon
                    .setOnClickListener(rightClickListener);
        } else {
            actionBar.rightIcon.setVisibility(View.GONE);
            actionBar.rightButton.setVisibility(View.VISIBLE);
            actionBar.rightButton.setText(content);
            actionBar.rightButton
                    .setOnClickListener(rightClickListener);
        }
    }

    @Override
    public void setBarSecondRightButton(String content) {
        // The second right slot has no text form: content without ".png" just hides the icon.
        if (content.contains(".png")) {
            actionBar.rightSecondIcon.setVisibility(View.VISIBLE);
            bitmapLoader.display(actionBar.rightSecondIcon, AppPrefs.getWebRoot(getActivity()) + "/" + content);
            actionBar.rightSecondIcon
                    .setOnClickListener(secondRightClickListener);
        } else {
            actionBar.rightSecondIcon.setVisibility(View.GONE);
        }
    }


    /****
     * 执行js脚本
     *
     * @param script
     */
    public void executeScript(String script) {
        if (webView != null && webView.getRefreshableView() != null)
            webView.getRefreshableView().loadUrl(script);
    }

    /**
     * webView is assigned in onActivityCreated, so this must not be called before that.
     */
    public void callCloseCallback(String result) {
        webView.callCloseCallback(result);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bitmapLoader = FinalBitmap.create(getActivity());
        actionBar = (ActionbarTitle) rootView.findViewById(R.id.actionbar);
        failImage = (ImageView) rootView.findViewById(R.id.ivFailLoad);
        // 判断是否隐藏标题
        if (hideTitleBar)
            actionBar.setVisibility(View.GONE);
        else {
            SharedPreferences sp = getActivity().getSharedPreferences("huati_style_configs", Context.MODE_PRIVATE);
            // ORing in 0xFF000000 forces full opacity, so a stored 0x00336699 is shown as
            // 0xFF336699; the same applies to the two text colors below.
            actionBar.setBackgroundColor(0xFF000000
                    | sp.getInt("navigation_bar_background_color",
                    0xFFC52627));
            // Font sizes fall back to 20 for the title and 12 for the right button when no
            // preference is stored.
            actionBar.titleView.setTextSize(sp.getInt("title_font_size_android", 20));
            actionBar.rightButton.setTextSize(sp
                    .getInt("right_btn_font_size_android", 12));
            actionBar.titleView.setTextColor(sp
                    .getInt("title_font_color", 0xFFFFFFFF)
                    | 0xFF000000);
            actionBar.rightButton.setTextColor(sp.getInt("right_btn_font_color",
                    0xFFFFFFFF)
                    | 0xFF000000);
            actionBar.titleView.setText(title);
        }
        webFrame = (HyWebFrame) rootView.findViewById(R.id.hyWebFrame);
        webView = webFrame.webView;
        // The bridge must be passed to init before the listeners are registered and the URL is
        // loaded.
        jsBridge = JsObjModelHelper.create(getActivity());
        webView.init(jsBridge);
        webView.setBarRightButtonSettingListener(this);
        webView.setBarLeftButtonSettingListener(this);
        webView.setBarTitleButtonSettingListener(this);
        // On failure the web frame is hidden and the fail image shown; tapping it retries the same
        // URL.
        webView.setOnLoadUrlFailListener(new HybWebView.LoadUrlFailListener() {
            @Override
            public void onFail() {
                webFrame.setVisibility(View.GONE);
                failImage.setVisibility(View.VISIBLE);
                failImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        failImage.setVisibility(View.GONE);
                        webView.setWebLoadFinishListener(new ActionCallback() {
                            @Override
                            public void onDone() {
                                // The frame comes back only if the fail image is still hidden, so
                                // a retry that fails again keeps showing the image.
                                if (failImage.getVisibility() == View.GONE)
                                    webFrame.setVisibility(View.VISIBLE);
                            }
                        });
                        webView.getRefreshableView().loadUrl(url);
                    }
                });

            }
        });
        // The listener sees the root view before the first page load starts.
        if (viewListener != null)
            viewListener.onViewCreated(rootView);
        Log.e("loadUrl", "loadUrl=" + url);
        webView.getRefreshableView().loadUrl(url);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_tab, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // webView is only set in onActivityCreated, so this relies on that having run.
        webView.destroyWebView();
    }

    public interface OnViewCreatedListener {
        public void onViewCreated(View v);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are also forwarded to the PermissionManager singleton, so requests made through
        // it get their answers.
        PermissionManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
