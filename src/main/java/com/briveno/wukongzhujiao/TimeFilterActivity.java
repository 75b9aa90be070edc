/*
 * Web page screen with native begin-date, end-date and filter-button views whose texts come from
 * JSON. The JSON comes first from the "paramStr" intent extra and later from the
 * "boss_setTimeFilterWinData" message handled in onPair. Each tap sends -1, -2 or -3 to the page's
 * nativeCore.timeFilterClick for begin, end and button.
 */
package com.briveno.wukongzhujiao;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solvelio.Activity.WebNormalActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeFilterActivity extends WebNormalActivity {

	private Context context;
	private TextView beginTimeView;
	private TextView endTimeView;
	private TextView filterButton;
	private JSONObject filterData;
	
	private void sendFilterClick(int tag) {
		webView.loadUrl("javascript:nativeCore.timeFilterClick(" + tag + ")");
	}
	
	private void fillViews() {
		// getString throws on a missing key, so views after it keep old text: without "endDate"
		// only the begin date changes.
		try {

			beginTimeView.setText(filterData.getString("beginDate"));
			endTimeView.setText(filterData.getString("endDate"));
			filterButton.setText(filterData.getString("btn"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void setLayout(int layoutId) {
		// Ignores layoutId and always uses the time filter layout.
		setContentView(R.layout.activity_time_filter_boss);
	}
	
	
	@Override
	public void onPair(String opcode, String jsonStr) {
		// The base class handles every opcode first; only this one refreshes the views.
		super.onPair(opcode, jsonStr);
		if (opcode.equals("boss_setTimeFilterWinData")) {
			try {
				filterData = new JSONObject(jsonStr);
				fillViews();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		
		beginTimeView = (TextView) findViewById(R.id.tvBeginTime);
		endTimeView = (TextView) findViewById(R.id.tvEndTime);
		filterButton = (TextView) findViewById(R.id.btnFilter);
		
		// The extras bundle must be present; a missing or unparsable "paramStr" leaves the views
		// unfilled until onPair supplies data.
		String paramStr = getIntent().getExtras().getString("paramStr", "");
		try {
			filterData = new JSONObject(paramStr);
			fillViews();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		
		beginTimeView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendFilterClick(-1);
			}
		});
		
		
		endTimeView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendFilterClick(-2);
			}
		});
		
		filterButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendFilterClick(-3);
			}
		});

	}

	
	
}
