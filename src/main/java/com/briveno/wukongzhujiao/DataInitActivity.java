/*
 * Web screen that hides the sliding-finish layout once its layout is set and shows it again when
 * the page load fails, after the base class has handled the failure.
 */
package com.briveno.wukongzhujiao;

import android.view.View;

import com.solvelio.Activity.WebNormalActivity;

public class DataInitActivity extends WebNormalActivity {
	@Override
    protected void setLayout(int resId){
    	super.setLayout(resId);	        
        
        findViewById(R.id.sildingFinishLayout).setVisibility(View.GONE);
    }
	
	@Override
	protected void onLoadFailed() {
		super.onLoadFailed();
		findViewById(R.id.sildingFinishLayout).setVisibility(View.VISIBLE);
	}
}
