/*
 * Plain activity that only shows the activity_mainaa layout and has no logic of its own.
 */
package com.briveno.wukongzhujiao;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mainaa);
	}

}
