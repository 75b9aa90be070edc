/*
 * Search condition web screen with a native action bar, a search text field and a row of filter
 * buttons built from JSON nav data. The nav data comes from the paramStr extra at creation and
 * again from the page via boss_searchWinConditionNavData, and setupNavigation applies it. Each
 * tappable view carries a tag that is sent to the page as nativeCore.searchWinConditionClick. The
 * last tapped view is kept so that a later boss_openSearchPopupDlg pair can show its popup against
 * it and report the chosen type back.
 */
package com.briveno.wukongzhujiao;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvelio.Activity.WebNormalActivity;
import com.solvelio.CusWidget.ActionbarBack;
import com.briveno.wukongzhujiao.widget.PopupHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchWebConditionActivity extends WebNormalActivity {
	private LinearLayout btnContainer;
    private ActionbarBack actionBar;
    private TextView searchText;

    private JSONObject navData;


    /**
     * Used by the right button (tag -1) and the search text (tag -2); the tag is concatenated as
     * is, e.g. tag -1 runs javascript:nativeCore.searchWinConditionClick(-1).
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	clickedView = v;
            webView.loadUrl("javascript:nativeCore.searchWinConditionClick("+v.getTag()+")");
        }
    };
    /**
     * Last view tapped, passed to PopupHelper.showPopup; null until the user taps one.
     */
    View clickedView;
    private void setupNavigation(boolean isBtnContainerClick){
        // A missing or empty rightText leaves the action bar as the layout set it; otherwise the
        // right icon is swapped for a text button.
        if(navData != null && !TextUtils.isEmpty(navData.optString("rightText"))){
        	actionBar.rightIcon.setVisibility(View.GONE);
        	actionBar.rightButton.setVisibility(View.VISIBLE);
        	actionBar.rightButton.setText(navData.optString("rightText"));
        	actionBar.rightButton.setTag(-1);
        	actionBar.rightButton.setOnClickListener(clickListener);
        }
        
        if(navData != null && !TextUtils.isEmpty(navData.optString("searchDes"))){
        	// The fa_search string is prefixed so the FontAwesome typeface set in onCreate draws
        	// the search glyph before the description.
        	searchText.setText(getResources().getString(R.string.fa_search) + navData.optString("searchDes"));
        	searchText.setTag(-2);
        	searchText.setOnClickListener(clickListener);
        }

        // navData is null when paramStr failed to parse, and then fillFilterItems receives a null
        // array.
        JSONArray btnItemsJArray = navData == null ? null : navData.optJSONArray("btnItems");

        View.OnClickListener btnRightClickListener = null;
		// The call from onCreate passes false, so the first fill gets a null listener; once the
		// page sends nav data the buttons are rebuilt with one.
		if (isBtnContainerClick) {
			btnRightClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// the popup that the page opens next hangs its highlight on this button
					clickedView = v;
					webView.loadUrl("javascript:nativeCore." + "searchWinConditionClick(" + v.getTag() + ")");
				}
			};
		}
        PopupHelper.fillFilterItems(this, btnContainer, btnItemsJArray, btnRightClickListener);
    }
    
    @Override
    protected void setLayout(int resId){
        setContentView(R.layout.activity_search_condition_webaa);
    }

    @Override
    public void onPair(String key, String value) {
        super.onPair(key, value);
        if(key.equals("boss_searchWinConditionNavData")){
            try {
                navData = new JSONObject(value);
                setupNavigation(true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if(key.equals("boss_openSearchPopupDlg")){
			try {
				// clickedView is null if nothing has been tapped yet, and the selected type is
				// inserted into the callback script unquoted.
				PopupHelper.showPopup(this, new JSONObject(value),
						clickedView, btnContainer, 
						new PopupHelper.SelectListener() {
					@Override
					public void onSelect(String type) {
						webView.loadUrl("javascript:nativeCore.openSearchPopupDlgCallback("+type+")");
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The intent has to carry extras; a missing or malformed paramStr leaves navData null,
        // which setupNavigation checks before each use.
        String paramStr = getIntent().getExtras().getString("paramStr","");
        try {
			navData = new JSONObject(paramStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}

        actionBar = (ActionbarBack) findViewById(R.id.actionbar);
        searchText = (TextView) findViewById(R.id.tvSearch);
        // The FontAwesome font lets the fa_search string show as an icon ahead of the placeholder
        // text.
        Typeface fontAwesomeFont = Typeface.createFromAsset(getAssets(),
                "fontawesome-webfont.ttf");
        searchText.setTypeface(fontAwesomeFont);
        searchText.setText(getResources().getString(R.string.fa_search) + "请输入关键字");
        
        btnContainer = (LinearLayout) findViewById(R.id.lyBtnItemsContent);
        
        // false: buttons built from the initial nav data get no click listener until the page
        // resends the data.
        setupNavigation(false);
    }

}
