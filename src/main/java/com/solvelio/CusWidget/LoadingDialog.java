/*
 * Dialog that shows a fixed loading layout with a changeable message line; touching outside does
 * not close it.
 */
package com.solvelio.CusWidget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.solvelio.R;

public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context, R.style.select_dlg_style2);
        setContentView(R.layout.view_web_other_loading);
        setCanceledOnTouchOutside(false);
    }

    TextView messageView;

    /**
     * messageView is bound only in onCreate, which runs when the dialog is first shown, so calling
     * this earlier finds it null.
     */
    public void setMessage(String message) {
        messageView.setText(message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messageView = (TextView) findViewById(R.id.tv);
    }
}
