/*
 * Web page screen with a native action bar that shows a search box and an optional right icon,
 * both described by JSON. The data comes first from the "paramStr" intent extra and is replaced
 * each time the hybrid core's search command listener fires, and every update calls refreshNavBar.
 * Taps on the box or the icon call the page's JavaScript nativeCore.searchWinFilterClick with the
 * view's tag.
 */
package com.briveno.wukongzhujiao;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.solvelio.Activity.WebNormalActivity;
import com.solvelio.CusWidget.ActionbarBack;
import com.solvelio.HybridCore.AppPrefs;
import com.logutil.AppLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchWebNormalActivity extends WebNormalActivity {

	private ActionbarBack actionBar;
	private TextView searchText;
	
	/**
	 * Stays null while no JSON has parsed; refreshNavBar then changes nothing and the default
	 * prompt remains.
	 */
	private JSONObject searchData = null;

	@Override
	protected void setLayout(int layoutId) {
		// Ignores layoutId and always uses the search layout.
		setContentView(R.layout.activity_search_web_boss);
	}
	
	
	
	public interface SearchCmdListener {
		public void onCmdReceived(String key, String jsonStr);
	}

	// Tag -2 marks the search box, -1 the right icon of the action bar
	private View.OnClickListener tagClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The integer tag is concatenated as a script argument, e.g. tag -2 gives
			// searchWinFilterClick(-2).
			webView.loadUrl("javascript:nativeCore.searchWinFilterClick(" + v.getTag()
					+ ")");
		}
	};

	public void refreshNavBar() {
		// Neither block resets old state, so an update without searchDes keeps the previous text
		// and listener.
		if (searchData != null
				&& !TextUtils.isEmpty(searchData.optString("searchDes"))) {
			searchText.setText(getResources().getString(R.string.fa_search)
					+ searchData.optString("searchDes"));
			
			searchText.setTag(-2);
			searchText.setOnClickListener(tagClickListener);
		}

		if (searchData != null
				&& !TextUtils.isEmpty(searchData.optString("rightIcon"))) {
			actionBar.rightIcon.setVisibility(View.VISIBLE);
			// rightIcon is a path relative to the web root: webRoot + "/" + rightIcon.
			imageLoader
					.display(actionBar.rightIcon,
							AppPrefs.getWebRoot(SearchWebNormalActivity.this) + "/"
									+ searchData.optString("rightIcon"));
			
			AppLogger.log("refreshNavBar", "refreshNavBar=" + AppPrefs.getWebRoot(SearchWebNormalActivity.this) + "/"
					+ searchData.optString("rightIcon"));
			
			actionBar.rightIcon.setTag(-1);
			actionBar.rightIcon.setOnClickListener(tagClickListener);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The extras bundle must be present; a missing "paramStr" gives "", which fails to parse
		// and leaves searchData null.
		String paramStr = getIntent().getExtras().getString("paramStr", "");
		try {
			searchData = new JSONObject(paramStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		actionBar = (ActionbarBack) findViewById(R.id.actionbar);
		searchText = (TextView) findViewById(R.id.tvSearch);
		Typeface font = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
		searchText.setTypeface(font);
		searchText.setText(getResources().getString(R.string.fa_search) + "请输入关键字");
		
		
		((HYBJsObjCModelBoss) hybridCore).searchJsCmdByKey = new SearchCmdListener() {
			
			@Override
			public void onCmdReceived(String key, String jsonStr) {
				try {
					searchData = new JSONObject(jsonStr);
					refreshNavBar();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		
		// This must come after both findViewById calls, because refreshNavBar uses searchText and
		// actionBar.
		refreshNavBar();
		
	}
	

}
