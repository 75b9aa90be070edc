package com.briveno.wukongzhujiao;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.hyphenate.chat.EMClient;
import com.calroria.chat.ImManagerHolder;

public class SplashActivity extends Activity {
	
	private RelativeLayout rootLayout;
	private boolean loading;

	@SuppressLint("NewApi")
	private void startDataInitActivity() {
		Intent intent = new Intent(SplashActivity.this, DataInitActivity.class);
		intent.putExtra("title", "");
		// The "url" extra is passed on, or an empty string if it is absent.
		intent.putExtra("url", getIntent().getExtras() == null ? "" : getIntent().getExtras().getString("url", ""));
		intent.putExtra("isHideBack", true);
		intent.putExtra("inputMode", WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		startActivity(intent);
		overridePendingTransition(R.anim.push_right_in,R.anim.push_left_out);
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.em_activity_splash);
		super.onCreate(savedInstanceState);

		rootLayout = (RelativeLayout) findViewById(R.id.splash_root);
	}

	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Loading runs off the UI thread, and the splash lasts at least 2000 ms. If loading takes
		// 700 ms the thread sleeps 1300 ms; if it takes over 2000 ms it does not sleep. It runs
		// once: a later onStart finds it under way.
		if (loading) {
			return;
		}
		loading = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				
				if (ImManagerHolder.getInstance().isLoggedIn()) {
					long start = System.currentTimeMillis();
					
					EMClient.getInstance().groupManager().loadAllGroups();
					EMClient.getInstance().chatManager().loadAllConversations();

					// 强制延迟
					long time = 2000- (System.currentTimeMillis() - start);
					if (time > 0) {
						try {
							Thread.sleep(time);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} else {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
					}
				}
				
				startDataInitActivity();

				// The result is set before finish so the caller receives RESULT_OK.
				SplashActivity.this.setResult(RESULT_OK);
				finish();
			}
		}).start();
	}

}
