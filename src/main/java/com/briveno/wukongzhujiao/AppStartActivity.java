/*
 * Launch screen that shows a start image and progress views, starts a 15-second timer, and asks
 * ConfigManager to update the hybrid configuration into the app-private hybrid_boss directory.
 * When the DataReadyListener reports data, the timer is cancelled and a HyWebFrame is built with a
 * JS bridge and placed under the existing content. The frame then loads the web root joined with
 * the returned path. A load failure shows a retry-or-exit dialog that reloads the same URL, and
 * onDestroy cancels the timer and destroys the web view if one was made.
 */
package com.briveno.wukongzhujiao;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PulltorefreshManager;
import com.solvelio.HybridCore.AppPrefs;
import com.solvelio.HybridCore.ConfigManager;
import com.solvelio.HybridCore.HyWebFrame;
import com.solvelio.HybridCore.HybWebView;
import com.solvelio.HybridCore.HybridJsBridge;
import com.solvelio.HybridCore.JsObjModelHelper;
import com.solvelio.callback.Marker;
import com.logutil.AppLogger;
import com.logutil.TestBuildChecker;

import java.text.SimpleDateFormat;

public class AppStartActivity extends Activity{
	HyWebFrame webFrame;
	private Context context;
	private RelativeLayout contentLayout;
	private TextView progressText;
	private ProgressBar progressBar;
	private Handler handler = new Handler();
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * Runs on the handler's thread once the delay passes; the dialog cannot be cancelled, so the
	 * user has to pick a button, and the exit button finishes this screen.
	 */
	private Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage("访问超时，请检查网络！").setCancelable(false)
					.setPositiveButton("重试", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
						}
					})
					.setNegativeButton("退出", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							AppStartActivity.this.finish();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any child screen that returns RESULT_OK closes the launch screen as well, removing it
		// from the back stack; other result codes leave it open.
		if(resultCode == Activity.RESULT_OK){
			this.finish();
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// contentLayout is where the web frame is inserted later, at index 0, so it sits beneath
		// the views the layout already holds there.
		setContentView(R.layout.activity_update);
		contentLayout = (RelativeLayout)findViewById(R.id.lyRContent);
		progressText = (TextView)findViewById(R.id.tvProgerss);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		progressBar.setMax(100);
		((ImageView)findViewById(R.id.ivBg)).setImageResource(R.drawable.app_start);

		// 设置加载动画
		PulltorefreshManager.getInstance().setDrawableId(context, R.drawable.boss_loading_animation);

		// 测试版之局域网预览版，显示相关提示信息
        if(TestBuildChecker.isTestBuild(this)){
        	Toast.makeText(this, "局域网测试版", Toast.LENGTH_SHORT).show();
        }

	    // 15000 ms is 15 s before the timeout dialog. The config's arrival and onDestroy remove the
	    // callback so it cannot fire over the page or after the activity is gone.
	    handler.postDelayed(timeoutRunnable, 15000);
		
		/**
	     * 更新配置
	     */
		String url = "https://upgrade.example/_hybrid_2_1";
		String boss_packageName = "com.briveno.wukongzhujiao";
	    // Both getDir calls resolve the same private hybrid_boss directory: one as a plain path,
	    // the other as a file: URL ending in /upZip/HuaTi_boss; the bridge class, package name and
	    // launcher icon go to the library as well.
	    ConfigManager.getInstance().init(this, url,"/HuaTi",
	    		getDir("hybrid_boss", Context.MODE_PRIVATE).getAbsolutePath(),
				"file:"+getDir("hybrid_boss", Context.MODE_PRIVATE).getAbsolutePath()+"/upZip/HuaTi_boss",
				"huati_boss_version.json","HuaTi_boss.zip"
		,"/boss/config.json",HYBJsObjCModelBoss.class,
				boss_packageName,R.drawable.ic_launcher,
			    new Marker() {
				    }, new ConfigManager.DataReadyListener() {
					    @Override
					    public void onDataReady(final String data) {
						    handler.removeCallbacks(timeoutRunnable);
						    webFrame = new HyWebFrame(context);

							webFrame.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
							// initWebView installs the bridge before the first loadUrl, so the
							// page starts with the native model already in place.
							HybridJsBridge model = JsObjModelHelper.create(context);
							webFrame.webView.initWebView(model,true);

							contentLayout.addView(webFrame,0);

							webFrame.webView.setOnLoadUrlFailListener(new HybWebView.LoadUrlFailListener() {
								@Override
								public void onFail() {
									// The dialog is built through runOnUiThread because onFail
									// gives no guarantee about which thread calls it.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											AlertDialog.Builder builder = new AlertDialog.Builder(context);
											builder.setMessage("打开失败，请检查网络！").setCancelable(false)
													.setPositiveButton("重试", new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int id) {
															// Retry rebuilds the URL from AppPrefs each time, so
															// a changed web root is picked up; for example root
															// file:/data/web and data index.html give
															// file:/data/web/index.html.
															webFrame.webView.getRefreshableView().loadUrl(AppPrefs.getWebRoot(context)+"/"+data);
														}
													})
													.setNegativeButton("退出", new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int id) {
															AppStartActivity.this.finish();
														}
													});
											AlertDialog alert = builder.create();
											alert.show();
										}
									});
								}
							});
							webFrame.webView.getRefreshableView().loadUrl(AppPrefs.getWebRoot(context)+"/"+data);	
					    }
				    });
		}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppLogger.log("AppStartActivity", "AppStartActivity onDestroy");
		handler.removeCallbacks(timeoutRunnable);
		// webFrame exists only after config data arrives, so it is still null if the screen closes
		// before that.
		if(webFrame != null && webFrame.webView != null)
			webFrame.webView.destroyWebView();
	}
}
