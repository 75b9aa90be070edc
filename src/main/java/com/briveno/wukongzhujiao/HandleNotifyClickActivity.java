/*
 * Short-lived screen for a notification tap. It stores the tap's JSON through NativeBridge. If it
 * is the only activity, it starts AppStartActivity; otherwise it broadcasts a BOARD_RELOAD key
 * tagged with this package name to the tab main screen. It finishes right away in both cases.
 */
package com.briveno.wukongzhujiao;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.hyphenate.util.EasyUtils;
import com.calroria.util.NativeBridge;
import com.logutil.LogConfigurator;

public class HandleNotifyClickActivity extends Activity {
    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_handle_notify_click_boss);

        
        // The intent has to carry extras; the key is read exactly as the sender wrote it.
        String jsonStr = getIntent().getExtras().getString("NOTIFY_CLICK_DATA_KEY_STRIN");
        NativeBridge.saveNotifyClickData(this,jsonStr);

            //当前只剩本界面时启动应用，否则通知主界面刷新
            if( EasyUtils.isSingleActivity(this)){
            	Intent intent = new Intent(this, AppStartActivity.class);
            	startActivity(intent);
            }else{
            	Intent intent = new Intent();
            	intent.setAction("com.solvelio.Activity.TabMainActivity.BOARD_CAST");
            	intent.putExtra("packageName", LogConfigurator.getPackageName(HandleNotifyClickActivity.this));
            	intent.putExtra("key", "BOARD_RELOAD");
				sendBroadcast(intent);
            }
        
        // finish runs on both branches, so this screen never stays on the back stack.
        finish();
    }
}
