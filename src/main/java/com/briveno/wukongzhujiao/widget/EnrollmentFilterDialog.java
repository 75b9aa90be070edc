/*
 * Shows a side dialog for filtering enrollment records by four lists (kc, bj, ls, st) and a
 * start/end date range, all held in one JSONObject that the caller passes to setParams. Each list
 * button opens a ListSelectDialog and writes the chosen index back into the matching *_i key. The
 * date views open a DatePickerDialog; the picked date is checked against the other side and, if
 * accepted, stored as a year-month-day string in bDate or eDate. applyParams redraws every label
 * from params, and OK hands the same object to the listener and closes the dialog. setParams must
 * be called before the dialog is first shown, because onCreate reads params.
 */
package com.briveno.wukongzhujiao.widget;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.briveno.wukongzhujiao.R;
import com.logutil.AppLogger;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：学员筛选
 */

public class EnrollmentFilterDialog extends RightSideDialog implements View.OnClickListener {

    /**
     * Receives the filter object when OK is pressed. It is the same instance given to setParams,
     * with the user's edits already applied to it.
     */
    public interface EnrollmentFilterConfirmListener {
        public void onConfirm(JSONObject params);
    }

    private EnrollmentFilterConfirmListener listener;

    /**
     * Held by reference, not copied, so every put in this dialog also changes the caller's object,
     * even if the dialog is closed without pressing OK.
     */
    JSONObject params;

    TextView lessonView;
    TextView gradeView;
    TextView teacherView;
    TextView signView;
    TextView startDateView;
    TextView endDateView;

    public EnrollmentFilterDialog(Context context) {
        super(context);
    }

    public void setListener(EnrollmentFilterConfirmListener listener) {
        this.listener = listener;
    }

    public void setParams(JSONObject params) {
        this.params = params;
        // Calling toString here means params must not be null. The object is stored as given and
        // is read later by onCreate and by every click handler.
        AppLogger.log("收据筛选", params.toString());
    }

    @Override
    public int getLayoutId() {
        return R.layout.dlg_right_in_student_baoming_filter;
    }

    @Override
    public void onClick(View v) {
        // A JSONException from a missing key or a non-integer index is only printed, so a list
        // whose *_arr or *_i is absent never opens.
        try {
            switch (v.getId()) {
                case R.id.btnLesson:
                    new ListSelectDialog(context, params.getJSONArray("kc_arr"), params.getInt("kc_i"), new ListSelectDialog.ItemSelectListener() {
                        @Override
                        public void onItemSelected(int idx) {
                            try {
                                // The index is stored before the label is set. If getString(idx)
                                // throws for an index outside kc_arr, kc_i already holds that
                                // index while the label keeps its old text.
                                params.put("kc_i", idx);
                                lessonView.setText(params.getJSONArray("kc_arr").getString(idx));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }).show();
                    break;
                case R.id.btnGrade:
                    // Same flow as the lesson list, using bj_arr, bj_i and gradeView.
                    new ListSelectDialog(context, params.getJSONArray("bj_arr"), params.getInt("bj_i"), new ListSelectDialog.ItemSelectListener() {
                        @Override
                        public void onItemSelected(int idx) {
                            try {
                                params.put("bj_i", idx);
                                gradeView.setText(params.getJSONArray("bj_arr").getString(idx));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }).show();
                    break;
                case R.id.btnTeacher:
                    // Same flow, using ls_arr, ls_i and teacherView.
                    new ListSelectDialog(context, params.getJSONArray("ls_arr"), params.getInt("ls_i"), new ListSelectDialog.ItemSelectListener() {
                        @Override
                        public void onItemSelected(int idx) {
                            try {
                                params.put("ls_i", idx);
                                teacherView.setText(params.getJSONArray("ls_arr").getString(idx));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }).show();
                    break;
                case R.id.btnSign:
                    // Same flow, using st_arr, st_i and signView.
                    new ListSelectDialog(context, params.getJSONArray("st_arr"), params.getInt("st_i"), new ListSelectDialog.ItemSelectListener() {
                        @Override
                        public void onItemSelected(int idx) {
                            try {
                                params.put("st_i", idx);
                                signView.setText(params.getJSONArray("st_arr").getString(idx));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }).show();
                    break;
                case R.id.btnReset:
                    // Reset sets the four indices to -1, which applyParams shows as placeholder
                    // text, and empties both date strings. It also zeroes both years, so the next
                    // date pick is not compared with a cleared side.
                    params.put("kc_i", -1);
                    params.put("bj_i", -1);
                    params.put("ls_i", -1);
                    params.put("st_i", -1);
                    params.put("bDate", "");
                    params.put("eDate", "");
                    startYear = 0;
                    endYear = 0;
                    applyParams();
                    break;
                case R.id.btnOK:
                    // The listener is optional, and the dialog is dismissed either way.
                    if (listener != null) {
                        listener.onConfirm(params);
                    }
                    dismiss();
                    break;
                case R.id.tvStartDate:
                    // In showDatePicker, 0 selects the start side and 1 selects the end side.
                    showDatePicker(0);
                    break;
                case R.id.tvEndDate:
                    showDatePicker(1);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 最小日期
    int minYear = 1949, minMonth = 1, minDay = 1;
    // 当前日期
    int pickerYear = 2018, pickerMonth = 9, pickerDay = 25;
    // 最大日期
    int maxYear = 2200, maxMonth = 1, maxDay = 1;

    /**
     * Year 0 marks a side as not picked, and the month is 0-based as DatePicker reports it. Only
     * picks made in this dialog set these fields, so a bDate or eDate already present in params is
     * displayed but never takes part in the order check.
     */
    int startYear=0, startMonth=0, startDay=0;
    int endYear=0, endMonth=0, endDay=0;

    // 日期显示和设置
    public void showDatePicker(final int type) {
        // Opens on the date last picked for that side, otherwise on the current picker value
        // (today, set in onCreate). A side already picked is rolled back to that opening value if
        // the new choice is rejected; a side not yet picked goes back to unset.
        if (type == 0) {
            if (startYear > 0) {
                pickerYear = startYear;
                pickerMonth = startMonth;
                pickerDay = startDay;
            }
        } else {
            // pickerYear, pickerMonth and pickerDay are shared by both sides and are overwritten
            // here. After a picked start date has been loaded, an unpicked end side therefore
            // opens on that start date and not on today.
            if (endYear > 0) {
                pickerYear = endYear;
                pickerMonth = endMonth;
                pickerDay = endDay;
            }
        }
        // oldYear records whether this side had been picked before. The reject branch uses it to
        // decide between restoring the opening date and marking the side as unset.
        final int oldYear = type == 0 ? startYear : endYear;
        new DatePickerDialog(context, R.style.MyDatePickerDialogTheme, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                if (type == 0) {
                    // The pick is stored before validation so that the comparison below sees it;
                    // the reject branch undoes it.
                    startYear = year;
                    startMonth = monthOfYear;
                    startDay = dayOfMonth;
                } else {
                    endYear = year;
                    endMonth = monthOfYear;
                    endDay = dayOfMonth;
                }
                boolean legal = true;
                // 开始时间、结束时间合法性判断
                int y1, y2, m1, m2, d1, d2;
                // 开始时间
                y1 = startYear;
                m1 = startMonth;
                d1 = startDay;
                // 结束时间
                y2 = endYear;
                m2 = endMonth;
                d2 = endDay;
                // The order check runs only when both sides are picked, comparing year, then
                // month, then day, and equal dates pass. For example, start month index 5 and end
                // month index 3 in the same year fail at the month step.
                if (!(endYear == 0 || startYear == 0)) {
                    if (y2 < y1) {
                        legal = false;
                    } else if (y2 == y1) {
                        if (m2 < m1) {
                            legal = false;
                        } else if (m2 == m1) {
                            if (d2 < d1) {
                                legal = false;
                            }
                        }
                    }
                }

                if (legal) {
                    try {
                        if (type == 0) {
                            // monthOfYear is 0-based, hence the +1. The parts are not zero-padded,
                            // so month index 2 and day 5 end in -3-5.
                            params.put("bDate", year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
                        } else {
                            params.put("eDate", year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Redraws all labels from params, which puts the new date string into its
                    // view.
                    applyParams();
                    AppLogger.log("参数", params.toString());
                } else {
                    // A rejected pick leaves bDate and eDate in params unchanged.
                    Toast.makeText(context, "结束时间不能小于开始时间", Toast.LENGTH_LONG).show();

                    // Restores the side to the date the picker opened on, or to unset, so the
                    // rejected pick is not used in the next comparison.
                    if (type == 0) {
                        startYear = oldYear > 0 ? pickerYear : 0;
                        // When oldYear was 0, the month and day are still overwritten, but year 0
                        // marks them as unused.
                        startMonth = pickerMonth;
                        startDay = pickerDay;
                    } else {
                        endYear = oldYear > 0 ? pickerYear : 0;
                        endMonth = pickerMonth;
                        endDay = pickerDay;
                    }
                }
            }
        }, pickerYear, pickerMonth, pickerDay).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every view is looked up in the layout from getLayoutId. An id missing from that layout
        // gives null, and the later setText calls would then fail.
        lessonView = findViewById(R.id.tvLesson);
        gradeView = findViewById(R.id.tvGrade);
        teacherView = findViewById(R.id.tvTeacher);
        signView = findViewById(R.id.tvSign);

        findViewById(R.id.btnLesson).setOnClickListener(this);
        findViewById(R.id.btnGrade).setOnClickListener(this);
        findViewById(R.id.btnTeacher).setOnClickListener(this);
        findViewById(R.id.btnSign).setOnClickListener(this);
        findViewById(R.id.btnReset).setOnClickListener(this);
        // A missing preference yields 0. OR-ing with 0xFF000000 forces full alpha, so 0x3366CC
        // becomes 0xFF3366CC and 0 becomes opaque black.
        int colorInt = context.getSharedPreferences("huati_style_configs", Context.MODE_PRIVATE).getInt("navigation_bar_background_color", 0);
        colorInt = colorInt | 0xFF000000;
        findViewById(R.id.btnOK).setBackgroundColor(colorInt);
        findViewById(R.id.btnOK).setOnClickListener(this);

        startDateView = findViewById(R.id.tvStartDate);
        endDateView = findViewById(R.id.tvEndDate);
        startDateView.setOnClickListener(this);
        endDateView.setOnClickListener(this);

        // picker 设置
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is 0-based like DatePicker, so it is passed to the dialog unchanged.
        pickerYear = calendar.get(Calendar.YEAR);
        pickerMonth = calendar.get(Calendar.MONTH);
        pickerDay = calendar.get(Calendar.DAY_OF_MONTH);

        // Fills the labels from the params given to setParams, which is why all views are bound
        // above first.
        applyParams();
    }

    /**
     * Each list label shows the array entry at its index, or placeholder text when the index is
     * negative or past the end of the array. The kc, bj and ls keys are required: a missing one
     * throws, shows the error toast and leaves the remaining labels as they were.
     */
    private void applyParams() {
        try {
            int kc_i = params.getInt("kc_i");
            JSONArray kc_arr = params.getJSONArray("kc_arr");
            if(kc_i >= 0 && kc_i < kc_arr.length()) {
                lessonView.setText(kc_arr.getString(kc_i));
            } else {
                lessonView.setText("选择课程");
            }
            int bj_i = params.getInt("bj_i");
            JSONArray bj_arr = params.getJSONArray("bj_arr");
            if(bj_i >= 0 && bj_i < bj_arr.length()) {
                gradeView.setText(bj_arr.getString(bj_i));
            } else {
                gradeView.setText("选择班级");
            }

            int ls_i = params.getInt("ls_i");
            JSONArray ls_arr = params.getJSONArray("ls_arr");
            if(ls_i >= 0 && ls_i < ls_arr.length()) {
                teacherView.setText(ls_arr.getString(ls_i));
            } else {
                teacherView.setText("选择老师");
            }

            // The st keys are read with opt calls, so their absence does not throw. A missing
            // st_arr shows the placeholder, and a missing st_i reads as 0, which selects the first
            // entry.
            int st_i = params.optInt("st_i");
            JSONArray st_arr = params.optJSONArray("st_arr");
            if(st_arr != null && st_i >= 0 && st_i < st_arr.length()) {
                signView.setText(st_arr.optString(st_i));
            } else {
                signView.setText("选择类型");
            }

            // A JSON null and an empty string both show the placeholder; any other value is shown
            // exactly as stored.
            if (params.isNull("bDate") || TextUtils.isEmpty(params.optString("bDate"))) {
                startDateView.setText("开始时间");
            } else {
                startDateView.setText(params.optString("bDate"));
            }

            if (params.isNull("eDate") || TextUtils.isEmpty(params.optString("eDate"))) {
                endDateView.setText("结束时间");
            } else {
                endDateView.setText(params.optString("eDate"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(context, "参数出错！", Toast.LENGTH_LONG).show();
        }
    }
}
