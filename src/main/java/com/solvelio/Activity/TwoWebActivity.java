/*
 * Shows two stacked web pages: a header headHeight dp tall above a content area that fills the
 * rest, both loaded from the app's web root using paths from the intent extras. Each HybWebView
 * gets its own bridge before loading and reports load failures to onFail, which hides both frames
 * and shows a full-screen reload image. Tapping that image reloads both pages, and each frame
 * reappears when its own load finishes, provided no new failure has shown the image again. On
 * resume both pages get phoneAppReShow(), and on destroy both web views are torn down.
 */
package com.solvelio.Activity;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solvelio.HybridCore.AppPrefs;
import com.solvelio.HybridCore.HyWebFrame;
import com.solvelio.HybridCore.HybWebView;
import com.solvelio.HybridCore.HybridJsBridge;
import com.solvelio.HybridCore.JsObjModelHelper;
import com.solvelio.R;
import com.solvelio.callback.ActionCallback;
import com.logutil.PermissionManager;

public class TwoWebActivity extends Activity implements HybWebView.LoadUrlFailListener {
	private ImageView reloadView;
	private HyWebFrame headFrame;
	private HyWebFrame contentFrame;
	private String headPath;
	private int headHeight;
	private String contentPath;
	
	/**
	 * Uses the system display density and adds 0.5 so the int cast rounds to nearest: 45 dp at
	 * density 1.5 gives 67.5 + 0.5 = 68 px, and 48 dp at density 2.0 gives 96.5, cast to 96.
	 */
	private float dpToPx(float dp){
	    return dp * Resources.getSystem().getDisplayMetrics().density + 0.5f;
	}

	@Override
	public void onFail() {
		contentFrame.setVisibility(View.GONE);
		headFrame.setVisibility(View.GONE);
		reloadView.setVisibility(View.VISIBLE);
		reloadView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                reloadView.setVisibility(View.GONE);
                headFrame.webView.setWebLoadFinishListener(new ActionCallback() {
					
					@Override
					public void onDone() {
						// If another failure has already shown the reload image, the frame stays
						// hidden instead of appearing over it.
						if(reloadView.getVisibility() == View.GONE) {
							headFrame.setVisibility(View.VISIBLE);
						}
					}
				});
				
                contentFrame.webView.setWebLoadFinishListener(new ActionCallback() {
					
					@Override
					public void onDone() {
						if(reloadView.getVisibility() == View.GONE) {
							contentFrame.setVisibility(View.VISIBLE);
						}
					}
				});
				
				{
					// Reloads build the same web-root-plus-path URLs as onCreate.
					WebView w = headFrame.webView.getRefreshableView();
					w.loadUrl(AppPrefs.getWebRoot(TwoWebActivity.this) + "/" + headPath);
				}
				{
					WebView w = contentFrame.webView.getRefreshableView();
					w.loadUrl(AppPrefs.getWebRoot(TwoWebActivity.this) + "/" + contentPath);
				}
                
            }
        });
	}
	protected void applyWebConfig() {
		// Each frame gets its own bridge instance, so the two pages do not share one bridge
		// object.
		HybridJsBridge bridge = JsObjModelHelper.create(this);
		headFrame.webView.init(bridge);
		bridge = JsObjModelHelper.create(this);
		contentFrame.webView.init(bridge);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.e("TwoWebActivity", "TwoWebActivity onCreate");
	
		Bundle bundle = this.getIntent().getExtras();
		headPath = bundle.getString("headPath");
		// getInt returns 0 when headHeight is absent, giving a header of zero height.
		headHeight = bundle.getInt("headHeight");
		contentPath = bundle.getString("contentPath");
		
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		root.setLayoutParams(params);
		root.setBackgroundColor(0xffffffff);
		setContentView(root);
		
		{
			headFrame = new HyWebFrame(this);
			ViewGroup.LayoutParams vp = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					(int) dpToPx(headHeight));
			headFrame.setLayoutParams(vp);
			root.addView(headFrame);
		}
		
		{
			contentFrame = new HyWebFrame(this);
			ViewGroup.LayoutParams vp = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			contentFrame.setLayoutParams(vp);
			root.addView(contentFrame);
		}
		
		{
			reloadView = new ImageView(this);
			ViewGroup.LayoutParams vp = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			reloadView.setLayoutParams(vp);
			reloadView.setImageResource(R.drawable.empty_reload_view);
			reloadView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			// Starts GONE so it takes no space; once onFail hides both frames and shows it, it
			// fills the root.
			reloadView.setVisibility(View.GONE);
			root.addView(reloadView);
		}
		
		// Bridges are attached before the failure listeners are set and before the first loads.
		applyWebConfig();

		headFrame.webView.setOnLoadUrlFailListener(this);
		contentFrame.webView.setOnLoadUrlFailListener(this);
		
		WebView w;
		w = headFrame.webView.getRefreshableView();
		w.loadUrl(AppPrefs.getWebRoot(this) + "/" + headPath);
		w = contentFrame.webView.getRefreshableView();
		w.loadUrl(AppPrefs.getWebRoot(this) + "/" + contentPath);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		headFrame.webView.destroyWebView();
		contentFrame.webView.destroyWebView();
		Log.e("TwoWebActivity", "TwoWebActivity onDestroy");
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Hands the permission result on to the PermissionManager singleton after the framework
		// call.
		PermissionManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		{
			// Sent on every resume, including the first one right after onCreate has started the
			// loads.
			WebView w = headFrame.webView.getRefreshableView();
			w.loadUrl("javascript:phoneAppReShow()");
		}
		{
			WebView w = contentFrame.webView.getRefreshableView();
			w.loadUrl("javascript:phoneAppReShow()");
		}
	}
}
