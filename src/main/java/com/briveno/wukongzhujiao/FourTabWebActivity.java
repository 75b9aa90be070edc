/*
 * Base for the four-tab web screens: sets the four-tab layout, ignoring the resource id passed in,
 * and otherwise keeps the WebNormalActivity behavior.
 */
package com.briveno.wukongzhujiao;

import android.os.Bundle;

import com.solvelio.Activity.WebNormalActivity;

public class FourTabWebActivity extends WebNormalActivity {
	@Override
	protected void setLayout(int rootResId) {
		setContentView(R.layout.activity_four_tab_web_boss);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
