/*
 * Centered dialog with two 24-hour time pickers for a start and an end time, returning both to a
 * listener on confirm. The constructor stores the initial times. onCreate sizes the window from
 * the host Activity, fills the pickers, and keeps the four time fields in step with the pickers.
 * The right button reports the current fields and the left button reports cancel, and both then
 * dismiss.
 */
package com.solvelio.CusWidget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.TimePicker;

import com.solvelio.R;
import com.logutil.DensityUtil;

/**
 * 时间区间选择对话框
 */
public class TimeRangeDialog extends Dialog {

    private String title;
    private Context context;
    private TextView headerView;
    /**
     * Hold the initial times, then the pickers' latest values; confirm reads them from here.
     */
    int startHour, startMinute, endHour, endMinute;

    private TimeRangeListener listener;

    /**
     * context must be an Activity, because onCreate casts it to measure the content area.
     */
    public TimeRangeDialog(Context context,
                           int startHour, int startMinutes, int endHour, int endMinutes,
                           TimeRangeListener listener, String title) {
        super(context, R.style.select_dlg_style);
        this.context = context;
        this.listener = listener;
        this.title = title;
        this.startHour = startHour;
        this.startMinute = startMinutes;
        this.endHour = endHour;
        this.endMinute = endMinutes;
    }

    public interface TimeRangeListener {
        void onConfirm(int startHour, int startMinute, int endHour, int endMinute);
        void onCancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_two_time_select_view);
        Window window = this.getWindow();
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams lp = window.getAttributes();

        Rect outRect = new Rect();
        ((Activity) context).getWindow().findViewById(android.R.id.content)
                .getDrawingRect(outRect);
        lp.x = 0;
        lp.y = 0;
        // The dialog is 16dp narrower than the Activity's content area.
        lp.width = outRect.width() - (int) DensityUtil.dpToPx(16);
        window.setAttributes(lp);

        headerView = (TextView) findViewById(R.id.tvHeader);
        headerView.setText(title);
        // An empty or null title hides the header row instead of showing a blank one.
        if (TextUtils.isEmpty(title))
            headerView.setVisibility(View.GONE);
        else
            headerView.setVisibility(View.VISIBLE);

        TimePicker timePickerLeft = (TimePicker) findViewById(R.id.time_picker_left);
        TimePicker timePickerRight = (TimePicker) findViewById(R.id.time_picker_right);
        // 24-hour mode lets hours from 0 to 23 be set without an AM/PM toggle.
        timePickerLeft.setIs24HourView(true);
        timePickerRight.setIs24HourView(true);
        timePickerLeft.setCurrentHour(startHour);
        timePickerLeft.setCurrentMinute(startMinute);
        timePickerRight.setCurrentHour(endHour);
        timePickerRight.setCurrentMinute(endMinute);

        // 禁用掉选择时间控件的焦点
        timePickerLeft.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
        timePickerRight.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);

        // Each change writes straight into the fields, so confirm reports exactly what the pickers
        // show, with no check that the end comes after the start.
        timePickerLeft.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
                startHour = hourOfDay;
                startMinute = minute;
            }
        });

        timePickerRight.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
                endHour = hourOfDay;
                endMinute = minute;
            }
        });

        findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onCancel is reached only from this button; closing the dialog any other way does
                // not call the listener here.
                listener.onCancel();
                TimeRangeDialog.this.dismiss();
            }
        });
        findViewById(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onConfirm(startHour, startMinute, endHour, endMinute);
                TimeRangeDialog.this.dismiss();
            }
        });
    }
}
