/*
 * Web page activity that adds a head web view and reserves space above and below the main web
 * frame. The heights come in dp from the launch extras, and page script can change them later
 * through onPair.
 */
package com.solvelio.Activity;

import android.view.ViewGroup;

import com.solvelio.HybridCore.AppPrefs;
import com.solvelio.HybridCore.HyWebFrame;
import com.solvelio.HybridCore.HybridJsBridge;
import com.solvelio.HybridCore.JsObjModelHelper;
import com.solvelio.R;
import com.logutil.DensityUtil;

public class DWebNormalActivity extends WebNormalActivity {
    private int headHeight=0,bottomHeight=0;
    /**
     * Converts the stored dp heights to pixels and applies them as top and bottom margins; layout
     * params without margins are left unchanged.
     */
    private void updateMargins(){
        if (webFrame.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) webFrame.getLayoutParams();
            p.setMargins(0, (int) DensityUtil.dpToPx(headHeight), 0, (int) DensityUtil.dpToPx(bottomHeight));
            webFrame.requestLayout();
        }
    }
    @Override
    protected void setLayout(int layout) {
        setContentView(R.layout.activity_d_web_normal);
    }

    @Override
    public void onPair(String key, String value) {
        if(key.equals("HYBJsObjCModel_resetHeadWebHeight")){
            headHeight=Integer.parseInt(value);
            updateMargins();
        }else if(key.equals("HYBJsObjCModel_resetBottomWebHeight")){
            bottomHeight=Integer.parseInt(value);
            updateMargins();
        }
    }

    @Override
    protected void initHeadFrame() {
        String headUrl = getIntent().getExtras().getString("headPath");
        headHeight=getIntent().getExtras().getInt("headHeight");
        bottomHeight=getIntent().getExtras().getInt("bottomHeight");
        headWebFrame = (HyWebFrame) findViewById(R.id.hyHeadWebFrame);
        HybridJsBridge jsBridge=JsObjModelHelper.create(this);
        jsBridge.onJsCmdByKeyValue=this;
        headWebFrame.webView.initWebView(jsBridge,false);
        headWebFrame.webView.getRefreshableView().loadUrl(AppPrefs.getWebRoot(this) + "/" + headUrl);
        updateMargins();
    }
}
