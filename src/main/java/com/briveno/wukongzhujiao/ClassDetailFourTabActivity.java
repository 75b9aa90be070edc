/*
 * Four-tab web screen with a filter row and begin and end time fields, driven by a JSON params
 * object. Params come first from the paramStr intent extra and later from the page through the
 * boss_setClassDetailTabData pair, and bindTabData applies them each time. Taps on a tab, a time
 * field or the filter button are reported to the page as nativeCore.classDetailClick, with the tab
 * index or a negative code.
 */
package com.briveno.wukongzhujiao;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.briveno.wukongzhujiao.widget.FourTabLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassDetailFourTabActivity extends FourTabWebActivity implements View.OnClickListener{
	
	FourTabLayout tabLayout;
	View filterLayout;
	JSONObject params;
	TextView beginTimeText;
	TextView endTimeText;
	
	private void sendClassDetailClick(int type){
		//-1: 开始时间, -2: 结束时间, -3: 筛选, 其余为tab序号
		webView.loadUrl("javascript:nativeCore.classDetailClick("+type+")");
	}

	/**
	 * getInt and getJSONArray throw when selection or tabs is missing, and tabs needs at least
	 * four strings; missing timeStart or timeEnd just gives empty text.
	 */
	private void bindTabData() throws JSONException{
		// 确定当前选项
		tabLayout.setCurrSelection(params.getInt("selection"));
		
		// 筛选框显影
		if (params.getInt("selection") == 2) {
			// Only selection 2 shows the filter row; selection 0, 1 or 3 hides it.
			filterLayout.setVisibility(View.VISIBLE);
		} else {
			filterLayout.setVisibility(View.GONE);
		}
		
		// 起始时间
		beginTimeText.setText(params.optString("timeStart", ""));
		endTimeText.setText(params.optString("timeEnd", ""));
		
		// 显示list
		JSONArray tabs = params.getJSONArray("tabs");
		tabLayout.setTabData(tabs.getString(0),
				tabs.getString(1), 
				tabs.getString(2),
				tabs.getString(3));
	}
	
	@Override
	protected void setLayout(int rootResId) {
		setContentView(R.layout.activity_class_detail_web_boss);
	}
	
	@Override
	public void onPair(String key, String value) {
		super.onPair(key, value);
		// 刷新Tab
		if (key.equals("boss_setClassDetailTabData")) {
			try {
				// A value that fails to parse throws before bindTabData, leaving the previous
				// params and the tabs unchanged.
				params = new JSONObject(value);
				bindTabData();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		int result = 0;
		switch (v.getId()) {
		case R.id.tvBeginTime:
			result = -1;
			break;
		case R.id.tvEndTime:
			result = -2;
			break;
		case R.id.btnFilter:
			result = -3;
			break;
		default:
			// Views other than the three registered ones send nothing to the page.
			return;
		}
		sendClassDetailClick(result);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		tabLayout = (FourTabLayout)findViewById(R.id.lyFourTab);
        filterLayout = findViewById(R.id.lyFilter);
        beginTimeText = (TextView)findViewById(R.id.tvBeginTime);
        endTimeText = (TextView)findViewById(R.id.tvEndTime);
        
        findViewById(R.id.tvBeginTime).setOnClickListener(this);
        findViewById(R.id.tvEndTime).setOnClickListener(this);
        findViewById(R.id.btnFilter).setOnClickListener(this);
        
        // The intent has to carry extras; a missing paramStr falls back to an empty string, which
        // does not parse as JSON, so the tabs stay unbound until the page sends data.
        String paramStr = getIntent().getExtras().getString("paramStr","");
     	try {
     		params = new JSONObject(paramStr);
     		
     		bindTabData();
     	} catch (JSONException e) {
     		e.printStackTrace();
     	}
     	
     	// 添加监听
     	tabLayout.setListener(new FourTabLayout.TabSelectListener() {
			@Override
			public void onTabSelected(int which) {
				sendClassDetailClick(which);
			}
		});
	}
}
