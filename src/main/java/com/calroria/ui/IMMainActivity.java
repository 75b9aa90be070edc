/*
 * Hosts an IMMainView that is built in code. The activity's lifecycle is forwarded to it: init
 * once after the view becomes the content, refresh on every resume, and onDestroy before the
 * activity is torn down.
 */
package com.calroria.ui;

import android.os.Bundle;

import com.calroria.ui.widget.IMMainView;

/**
 * The native window of conversations and contacts (IMMainView), opened by the page's
 * emOpenConversionsNaWin.
 */
public class IMMainActivity extends IMBaseActivity {
    private IMMainView mainView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainView = new IMMainView(this);
        setContentView(mainView);
        // init runs after setContentView, so the view is already attached when it sets itself up.
        mainView.init(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the front, including the first one straight after onCreate.
        mainView.refresh();
    }

    @Override
    protected void onDestroy() {
        // the view's onDestroy unregisters both lists' listeners
        mainView.onDestroy();
        // The super call comes after the view's cleanup.
        super.onDestroy();
    }
}
