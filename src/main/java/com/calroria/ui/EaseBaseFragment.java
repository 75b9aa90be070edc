/*
 * Base fragment that waits until the host activity is created, then caches the input method
 * service and the layout's title bar. It then runs the subclass hooks initView and initData, in
 * that order.
 */
package com.calroria.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.inputmethod.InputMethodManager;

import com.calroria.R;
import com.calroria.ui.widget.EaseTitleBar;

public abstract class EaseBaseFragment extends Fragment {
	protected InputMethodManager inputMethodManager;
	protected EaseTitleBar titleBar;
	
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The subclass layout must contain a view with id title_bar, or titleBar stays null when
        // the hooks run.
        titleBar = (EaseTitleBar) getView().findViewById(R.id.title_bar);
    	
        initView();
        initData();
	}
	
	protected abstract void initView();

	protected abstract void initData();
}
