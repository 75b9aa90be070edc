/*
 * Hosts a hybrid web page inside HyWebFrame: its HybWebView is initialised with a HybridJsBridge
 * built on this activity, then loads the URL passed in the "url" intent extra. Swiping the sliding
 * layout finishes the activity, and RESULT_OK results from started activities are passed to the
 * web view's close callback. Permission results go to the PermissionManager singleton.
 */
package com.solvelio.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.solvelio.CusWidget.SildingFinishLayout;
import com.solvelio.HybridCore.HyWebFrame;
import com.solvelio.HybridCore.HybWebView;
import com.solvelio.HybridCore.HybridJsBridge;
import com.solvelio.R;
import com.logutil.PermissionManager;

public class WebActivity extends Activity{
	HybWebView hybWebView;
	HyWebFrame webFrame;
	WebView webView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_web);

		SildingFinishLayout sildingFinishLayout  = (SildingFinishLayout) findViewById(R.id.sildingFinishLayout);
		sildingFinishLayout.setOnSildingFinishListener(new SildingFinishLayout.OnSildingFinishListener() {
			@Override
			public void onFinish() {
				WebActivity.this.finish();
			}
		});
		webFrame = (HyWebFrame) findViewById(R.id.hyWebFrame);
		hybWebView = webFrame.webView;
		// The bridge is set up before the inner WebView is fetched and loads the page.
		hybWebView.init(new HybridJsBridge(this));
		webView = hybWebView.getRefreshableView();
		Bundle bundle = getIntent().getExtras();
		webView.loadUrl(bundle.getString("url"));

	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results reach the page, through their "RETURN_RESULT" string extra; other
		// result codes are dropped.
		if(resultCode ==RESULT_OK){
			hybWebView.callCloseCallback(data.getExtras().getString("RETURN_RESULT"));	
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		hybWebView.destroyWebView();
	}

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    PermissionManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  public void onBackPressed() {
        super.onBackPressed();
        // Applied after super.onBackPressed so the back animation replaces the default transition
        // when the activity closes.
        overridePendingTransition(R.anim.back_left_in, R.anim.back_right_out);
    }
}
