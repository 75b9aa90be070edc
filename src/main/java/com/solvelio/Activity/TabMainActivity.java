/*
 * Builds a bottom-tab screen from a JSON description in the PARAMS_KEY extra, with one TabFragment
 * per tabList entry loading an HTML page under the app's web root. A tab is added to the container
 * on its first selection and afterwards only hidden and shown. Pages are told through
 * phoneAppHide() and phoneAppReShow() scripts when they leave or return to view, including on
 * pause and resume. A broadcast with key BOARD_RELOAD restarts the screen as a fresh task with the
 * same parameters, and a private preference flag is set to false on create and true on destroy.
 */
package com.solvelio.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.Toast;

import com.solvelio.CusWidget.HyBottomTab;
import com.solvelio.CusWidget.TabFragment;
import com.solvelio.HybridCore.AppPrefs;
import com.solvelio.R;
import com.logutil.LogConfigurator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabMainActivity extends FragmentActivity implements HyBottomTab.OnTabSelectedListener{

	/**
	 * Filled in tabList order, so index i holds the page for the i-th tab entry.
	 */
	protected List<TabFragment> fragments = new ArrayList<TabFragment>();
	/**
	 * Starts at defaultSelTab; onTabSelected treats the fragment at this index as the one on
	 * screen.
	 */
	private int currentTab = 0;
	private long lastBackTime = 0;
	private HyBottomTab bottomTab; 
	
	@Override
	public void onTabSelected(int index) {
		// The first selection from onCreate has currentTab equal to index, so nothing is hidden
		// and the fragment is just added and shown. Switching from 0 to 2 the first time hides 0,
		// sends it phoneAppHide and adds 2. Switching back later hides 2 and sends phoneAppReShow
		// to the already-added 0.
		if(currentTab != index || !fragments.get(index).isAdded()) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			if(currentTab != index) {
				ft.hide(fragments.get(currentTab));
				fragments.get(currentTab).executeScript("javascript:phoneAppHide()");
			}
			if(!fragments.get(index).isAdded()) {
				ft.add(R.id.fragment_container, fragments.get(index));
			} else {
				fragments.get(index).executeScript("javascript:phoneAppReShow()");
			}
			ft.show(fragments.get(index)).commit();
			currentTab = index;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// A 0x1234 result carries a RETURN_RESULT string that goes to the close callback of
			// the tab now on screen; results other than RESULT_OK are ignored.
			case 0x1234:
				fragments.get(currentTab).callCloseCallback(data.getExtras().getString("RETURN_RESULT"));
				break;

			default:
				Toast.makeText(this, "未知返回=" + requestCode, Toast.LENGTH_LONG).show();
				break;
			}
		}
	}
	@Override
	public void onBackPressed() {
		// When started as a fresh task, exiting needs a second back press within 3 seconds
		int flag = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
		// The whole flag set is compared for equality, so the double press applies only when the
		// flags are exactly these two, as ReloadReceiver sets them. With lastBackTime 0, a press
		// at 10000 ms shows the toast and stores 10000; a press at 12000 exits, while one at 13500
		// would show the toast again.
		if(flag == this.getIntent().getFlags()) {
			long t = new Date().getTime();
			if(t - lastBackTime >= 3000) {
				lastBackTime = t;
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_LONG).show();
				return;
			}
		}
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab_main);
		
		bottomTab = (HyBottomTab) findViewById(R.id.bottomTab);
		
		Bundle bundle = this.getIntent().getExtras();
		// An absent key gives an empty string, which JSONObject rejects, so the catch runs with no
		// fragments and the activity finishes below.
		String params = bundle.getString("PARAMS_KEY","");
		try {
			JSONObject json = new JSONObject(params);
			currentTab = json.optInt("defaultSelTab",0);
			JSONArray tabList = json.getJSONArray("tabList");
			int txtColor = json.optInt("tab_n_txt_color",0);
			int selTxtColor = json.optInt("tab_p_txt_color",0);
			bottomTab.setupTabs(tabList,txtColor,selTxtColor);
			// The alpha byte is forced to ff, so a color given as 0x336699 becomes opaque
			// 0xff336699.
			bottomTab.setBackgroundColor(0xff000000|json.optInt("tab_bg_color",0));
			
			// Each entry needs html, hideActionbar and title; a missing one throws and ends the
			// loop, keeping only the tabs built before it.
			for (int i = 0; i < tabList.length(); i++) {
				JSONObject object = tabList.getJSONObject(i);
				String path = AppPrefs.getWebRoot(this) + "/" + object.getString("html");
				boolean hideActionbar = object.getBoolean("hideActionbar");
				String title = object.getString("title");
				TabFragment frg =  new TabFragment();
				frg.setPageArgs(path, hideActionbar, title);
				fragments.add(frg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Without a tab (PARAMS_KEY missing or malformed) the screen has nothing to show.
		if(fragments.isEmpty()) {
			finish();
			return;
		}
		
		bottomTab.setOnBottomTabListener(this);
		bottomTab.selectTab(currentTab);
		
		IntentFilter mFilter=new IntentFilter();
		mFilter.addAction("com.solvelio.Activity.TabMainActivity.BOARD_CAST");
		receiver = new ReloadReceiver();
		// Only senders holding the app's signature permission (the app itself) reach the receiver.
		registerReceiver(receiver, mFilter, getPackageName() + ".permission.BOARD_CAST", null);
		
		// commit writes synchronously, so the false flag is stored before onCreate goes on.
		SharedPreferences.Editor editTag = this.getSharedPreferences("TabMainActivity_Exit", MODE_PRIVATE).edit();
		editTag.putBoolean("exit", false);
		editTag.commit();
		
		
		Log.e("TabMainActivity", "TabMainActivity onCreate---------");
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		
		// Mirrors onCreate: the flag reads true once this activity has been destroyed.
		SharedPreferences.Editor editTag = this.getSharedPreferences("TabMainActivity_Exit", MODE_PRIVATE).edit();
		editTag.putBoolean("exit", true);
		editTag.commit();		
		
		Log.e("TabMainActivity", "TabMainActivity onDestroy");
		bottomTab.unregister();
		// Pairs with the registerReceiver in onCreate, which a screen without tabs does not reach.
		if(receiver != null) {
			unregisterReceiver(receiver);
		}
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		Log.e("TabMainActivity", "TabMainActivity onNewIntent");
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Only a fragment that is already attached is sent the script.
		if(fragments.get(currentTab).isAdded()) {
			fragments.get(currentTab).executeScript("javascript:phoneAppHide()");
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		if(fragments.get(currentTab).isAdded()) {
			fragments.get(currentTab).executeScript("javascript:phoneAppReShow()");
		}
	}
	
	/**
	 * Assigned only after the tabs are built, so it stays null when onCreate finishes early.
	 */
	private ReloadReceiver receiver;
	private class ReloadReceiver extends BroadcastReceiver  
    {  
        @Override  
        public void onReceive(Context context, Intent intent)   
        {
        	String fromPackage = intent.getStringExtra("packageName");
			String ctxPackage = LogConfigurator.getPackageName(TabMainActivity.this);
			// Acts only when the packageName extra equals the name LogConfigurator returns for
			// this activity; a missing extra never matches.
			if(ctxPackage.equals(fromPackage)) {
				String key = intent.getStringExtra("key");
				if("BOARD_RELOAD".equals(key)) {
					// Restart this activity as a fresh task with the same parameters
					Intent it = new Intent(TabMainActivity.this, TabMainActivity.this.getClass());
					// Carries over the original PARAMS_KEY so the new instance rebuilds the same
					// tabs. NEW_TASK with CLEAR_TASK removes the current task, and those exact
					// flags also enable the double-back exit in the new instance.
					it.putExtra("PARAMS_KEY", TabMainActivity.this.getIntent().getExtras().getString("PARAMS_KEY",""));
					it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);  
					startActivity(it);
				}
			}
  
        }  
          
    }  
	
}
