/*
 * Shows a confirmation prompt whose title and message come from two string resources, and reports
 * the user's choice through a callback. The constructor resolves both texts and stores the extras
 * bundle. onCreate inflates the layout, fills in the texts and connects both buttons to one click
 * listener that chooses its action by view id. Either button first dismisses the dialog, then, if
 * a listener is set, passes it true or false along with the same extras bundle.
 */
package com.calroria.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.calroria.R;

/**
 * 弹出Dialog确认提示
 */
public class ConfirmDialog extends Dialog {
	
	/**
	 * 确认结果回调接口 
	 */
	public interface OnConfirmListener {
		/**
		 * 回调方法
		 * @param result 用户选择结果
		 * @param data 传入可选参数
		 */
		public void onResult(boolean result, Bundle data);
	}
	
	private String title;
	private String message;
	private OnConfirmListener listener;
	private Bundle extras;
	/**
	 * Defaults to false, and onCreate acts on it only when true, so otherwise the cancel button
	 * keeps whatever visibility the layout gives it.
	 */
	private boolean showCancelButton = false;

	public ConfirmDialog(Context context, int titleId, int messageId, Bundle extras, OnConfirmListener listener, boolean showCancelButton) {
		super(context);
		this.title = context.getResources().getString(titleId);
		this.message = context.getResources().getString(messageId);
		this.listener = listener;
		this.extras = extras;
		this.showCancelButton = showCancelButton;
		// A tap outside cancels the dialog without going through either button handler, so the
		// listener receives no result in that case.
		setCanceledOnTouchOutside(true);
	}

	public void onOkClicked(View view) {
		dismiss();
		if (listener != null) {
			listener.onResult(true, extras);
		}
	};

	public void onCancelClicked(View view) {
		dismiss();
		if (listener != null) {
			listener.onResult(false, extras);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, because window features cannot be requested once
		// content has been set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ease_alert_dialog);
		Button btnCancel = (Button) findViewById(R.id.btn_cancel);
		Button btnOk = (Button) findViewById(R.id.btn_ok);
		TextView titleText = (TextView) findViewById(R.id.title);
		setTitle(title);
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (view.getId() == R.id.btn_ok) {
					onOkClicked(view);
				} else if (view.getId() == R.id.btn_cancel) {
					onCancelClicked(view);
				}
			}
		};
		btnCancel.setOnClickListener(clickListener);
		btnOk.setOnClickListener(clickListener);
		if(title != null){
			titleText.setText(title);
		}
		
		if(showCancelButton){
			btnCancel.setVisibility(View.VISIBLE);
		}
		
		if(message != null){
			((TextView)findViewById(R.id.alert_message)).setText(message);;
		}
	}
}
