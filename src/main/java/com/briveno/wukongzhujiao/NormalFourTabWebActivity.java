/*
 * Four-tab web screen whose tab titles and selection come as JSON, first from the paramStr intent
 * extra and then from the page's boss_setFourTabData pair. bindTabData applies the selection and
 * four titles each time. A tab tap is reported to the page as nativeCore.fourTabClick with the tab
 * index.
 */
package com.briveno.wukongzhujiao;

import android.os.Bundle;

import com.briveno.wukongzhujiao.widget.FourTabLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NormalFourTabWebActivity extends FourTabWebActivity {
	
	FourTabLayout tabLayout;
	JSONObject params;
	
	private void sendFourTabClick(int which){
		webView.loadUrl("javascript:nativeCore.fourTabClick("+which+")");
	}

	/**
	 * The selection is applied before the titles, so if tabs is missing or has fewer than four
	 * strings, the exception leaves the new selection with the old titles.
	 */
	private void bindTabData() throws JSONException{
		// 确定当前选项
		tabLayout.setCurrSelection(params.getInt("selection"));
		
		// 显示list
		JSONArray tabs = params.getJSONArray("tabs");
		tabLayout.setTabData(tabs.getString(0),
				tabs.getString(1), 
				tabs.getString(2),
				tabs.getString(3));
	}
	
	@Override
	public void onPair(String key, String value) {
		super.onPair(key, value);
		// 刷新Tab
		if (key.equals("boss_setFourTabData")) {
			try {
				params = new JSONObject(value);
				bindTabData();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		tabLayout = (FourTabLayout)findViewById(R.id.lyFourTab);
        
        // The intent has to carry extras; a missing paramStr does not parse, and the tabs keep the
        // layout's defaults until the page sends data.
        String paramStr = getIntent().getExtras().getString("paramStr","");
     	try {
     		params = new JSONObject(paramStr);
     		
     		bindTabData();
     	} catch (JSONException e) {
     		e.printStackTrace();
     	}
     	
        /**
         * Tab监听
         */
     	tabLayout.setListener(new FourTabLayout.TabSelectListener() {
			@Override
			public void onTabSelected(int which) {
				sendFourTabClick(which);
			}
		});
	}
}
