/*
 * A search header inflated from a layout that exposes the typed keyword, a hint setter and the
 * search button's click hook, while its left area finishes the hosting activity. All three
 * constructors inflate through initView, so the child views exist once construction returns.
 */
package com.calroria.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.calroria.R;

/**
 * 顶部搜素标题
 * 
 */
public class IMSearchBar extends RelativeLayout {
	EditText editKeyword;
	Button searchButton;

	public IMSearchBar(Context context) {
		super(context);
		initView(context, null);
	}

	public IMSearchBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs);
	}

	public IMSearchBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		initView(context, attrs);
	}

	private void initView(Context context, AttributeSet attrs) {
		LayoutInflater.from(context).inflate(R.layout.im_search_bar, this);
		editKeyword = (EditText) findViewById(R.id.edKeyword);
		searchButton = (Button) findViewById(R.id.btnSearch);
		// Casts the context to Activity, so the bar needs an activity context for the back area to
		// work.
		findViewById(R.id.left_layout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity) getContext()).finish();
			}
		});
	}

	public String getKeyword() {
		return editKeyword.getText().toString();
	}

	public void setHint(String hint) {
		editKeyword.setHint(hint);
	}

	/**
	 * Listeners are attached to the search button rather than to the bar, so taps elsewhere on the
	 * bar never reach them.
	 */
	@Override
	public void setOnClickListener(OnClickListener listener) {
		searchButton.setOnClickListener(listener);
	}
}
