/*
 * Shows a side dialog for filtering students by five lists (kc, bj, ls, vip, bq) and two three-way
 * radio choices (ks and zd), all kept in a JSONObject given to setParams. setParams also builds
 * defaultParams, a separate copy with every selection cleared, and Reset copies it back into
 * params. List buttons open a ListSelectDialog and write the chosen index into the matching *_i
 * key, while radio buttons write their code into ks or zd when they become checked. applyParams
 * redraws all labels and radios from params, and OK passes the current params to the listener and
 * closes the dialog. setParams must be called before the dialog is first shown.
 */
package com.briveno.wukongzhujiao.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.briveno.wukongzhujiao.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：学员筛选
 */

public class StudentFilterDialog extends RightSideDialog implements View.OnClickListener {

    /**
     * Receives the filter object on OK: the caller's own instance until Reset is pressed, and a
     * new copy after that.
     */
    public interface StudentFilterConfirmListener {
        public void onConfirm(JSONObject params);
    }

    private StudentFilterConfirmListener listener;

    /**
     * Refers to the caller's object until Reset replaces it with a copy of defaultParams.
     */
    JSONObject params;
    /**
     * A copy of the params taken in setParams, with the list indices set to -1 and ks and zd set
     * to 0. The arrays are kept, so the lists still have their entries after a reset.
     */
    JSONObject defaultParams;

    TextView lessonView;
    TextView gradeView;
    TextView teacherView;
    TextView vipView;
    TextView tagView;
    RadioButton ksAllRadio;
    RadioButton ksYouRadio;
    RadioButton ksMeiRadio;
    RadioButton allRadio;
    RadioButton zaiDuRadio;
    RadioButton feiZaiDuRadio;

    public StudentFilterDialog(Context context) {
        super(context);
    }

    public void setListener(StudentFilterConfirmListener listener) {
        this.listener = listener;
    }

    public void setParams(JSONObject params) {
        this.params = params;
        try {
            // The copy is made by serializing and reparsing, so nested arrays become separate
            // objects and later edits to params do not reach it.
            defaultParams = new JSONObject(params.toString());
            // -1 makes applyParams show each placeholder, and 0 checks ksAllRadio and allRadio.
            defaultParams.put("kc_i", -1);
            defaultParams.put("bj_i", -1);
            defaultParams.put("ls_i", -1);
            defaultParams.put("vip_i", -1);
            defaultParams.put("bq_i", -1);
            defaultParams.put("zd", 0);
            defaultParams.put("ks", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.dlg_right_in_student_filter;
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.btnLesson:
                    // The index is stored before the label is set, so an index outside kc_arr
                    // still lands in kc_i while the label keeps its old text.
                    new ListSelectDialog(context, params.getJSONArray("kc_arr"), params.getInt("kc_i"), new ListSelectDialog.ItemSelectListener() {
                        @Override
                        public void onItemSelected(int idx) {
                            try {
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
                case R.id.btnVip:
                    // Same flow, using vip_arr, vip_i and vipView.
                    new ListSelectDialog(context, params.getJSONArray("vip_arr"), params.getInt("vip_i"), new ListSelectDialog.ItemSelectListener() {
                        @Override
                        public void onItemSelected(int idx) {
                            try {
                                params.put("vip_i", idx);
                                vipView.setText(params.getJSONArray("vip_arr").getString(idx));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }).show();
                    break;
                case R.id.btnTag:
                    // Unlike the other lists, the tag keys are read with opt calls. A missing bq_i
                    // reads as 0, and a missing bq_arr is passed on as null instead of throwing
                    // here.
                    new ListSelectDialog(context, params.optJSONArray("bq_arr"), params.optInt("bq_i"), new ListSelectDialog.ItemSelectListener() {
                        @Override
                        public void onItemSelected(int idx) {
                            try {
                                params.put("bq_i", idx);
                                // For an index past the end of the array, optString returns an
                                // empty string, so the label is cleared and no exception is
                                // thrown.
                                tagView.setText(params.optJSONArray("bq_arr").optString(idx));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }).show();
                    break;
                case R.id.btnReset:
                    // Reset swaps in a fresh copy of defaultParams, so from this point the
                    // caller's object no longer receives edits. Repeated resets each start from
                    // the same defaults.
                    params = new JSONObject(defaultParams.toString());
                    applyParams();
                    break;
                case R.id.btnOK:
                    // Passes whichever object params currently refers to. The dialog closes even
                    // when no listener is set.
                    if (listener != null) {
                        listener.onConfirm(params);
                    }
                    dismiss();
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lessonView = findViewById(R.id.tvLesson);
        gradeView = findViewById(R.id.tvGrade);
        teacherView = findViewById(R.id.tvTeacher);
        vipView = findViewById(R.id.tvVip);
        tagView = findViewById(R.id.tvTag);

        // The ks and zd radio groups change state only through applyParams and the user's taps.
        ksAllRadio = findViewById(R.id.radioKsAll);
        ksYouRadio = findViewById(R.id.radioKsYou);
        ksMeiRadio = findViewById(R.id.radioKsMei);

        allRadio = findViewById(R.id.radioAll);
        zaiDuRadio = findViewById(R.id.radioZaiDu);
        feiZaiDuRadio = findViewById(R.id.radioFeiZaiDu);

        findViewById(R.id.btnLesson).setOnClickListener(this);
        findViewById(R.id.btnGrade).setOnClickListener(this);
        findViewById(R.id.btnTeacher).setOnClickListener(this);
        findViewById(R.id.btnVip).setOnClickListener(this);
        findViewById(R.id.btnTag).setOnClickListener(this);
        findViewById(R.id.btnReset).setOnClickListener(this);
        // Same colour rule as the enrollment filter: full alpha is forced, and a missing value
        // gives opaque black.
        int colorInt = context.getSharedPreferences("huati_style_configs", Context.MODE_PRIVATE).getInt("navigation_bar_background_color", 0);
        colorInt = colorInt | 0xFF000000;
        findViewById(R.id.btnOK).setBackgroundColor(colorInt);
        findViewById(R.id.btnOK).setOnClickListener(this);

        // Each radio listener writes only when its button becomes checked, so unchecking the
        // previous choice never overwrites ks. The codes are ksAllRadio 0, ksYouRadio 1 and
        // ksMeiRadio 2.
        ksAllRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    try {
                        params.put("ks", 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        ksYouRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    try {
                        params.put("ks", 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        ksMeiRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    try {
                        params.put("ks", 2);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // zd uses 0, 5 and 2 for allRadio, zaiDuRadio and feiZaiDuRadio. applyParams maps the same
        // three values back, so both places must be changed together.
        allRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    try {
                        params.put("zd", 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        zaiDuRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    try {
                        params.put("zd", 5);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        feiZaiDuRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    try {
                        params.put("zd", 2);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // The listeners are attached first, so the setChecked(true) calls in applyParams write the
        // same ks and zd values back into params.
        applyParams();
    }

    /**
     * Each list label shows the array entry at its index, or placeholder text when the index is
     * negative or out of range. The kc, bj, ls, vip, ks and zd keys are read with get calls and
     * must be present.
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

            int vip_i = params.getInt("vip_i");
            JSONArray vip_arr = params.getJSONArray("vip_arr");
            if(vip_i >= 0 && vip_i < vip_arr.length()) {
                vipView.setText(vip_arr.getString(vip_i));
            } else {
                vipView.setText("选择课程套餐");
            }

            // The bq keys are read with opt calls. A missing bq_arr shows the placeholder, and a
            // missing bq_i reads as 0, which selects the first tag.
            int bq_i = params.optInt("bq_i");
            JSONArray bq_arr = params.optJSONArray("bq_arr");
            if(bq_arr != null && bq_i >= 0 && bq_i < bq_arr.length()) {
                tagView.setText(bq_arr.optString(bq_i));
            } else {
                tagView.setText("选择标签");
            }

            // All three radios are set explicitly, so the display depends only on ks. An unknown
            // value unchecks all three and leaves ks unchanged in params until the user picks one.
            int ks = params.getInt("ks");
            switch (ks) {
                case 0:
                    ksAllRadio.setChecked(true);
                    ksYouRadio.setChecked(false);
                    ksMeiRadio.setChecked(false);
                    break;
                case 1:
                    ksAllRadio.setChecked(false);
                    ksYouRadio.setChecked(true);
                    ksMeiRadio.setChecked(false);
                    break;
                case 2:
                    ksAllRadio.setChecked(false);
                    ksYouRadio.setChecked(false);
                    ksMeiRadio.setChecked(true);
                    break;
                default:
                    ksAllRadio.setChecked(false);
                    ksYouRadio.setChecked(false);
                    ksMeiRadio.setChecked(false);
                    break;
            }

            int zd = params.getInt("zd");
            // For example, zd 5 checks only zaiDuRadio, and any value other than 0, 5 or 2 leaves
            // all three unchecked.
            switch (zd) {
                case 0:
                    allRadio.setChecked(true);
                    zaiDuRadio.setChecked(false);
                    feiZaiDuRadio.setChecked(false);
                    break;
                case 5:
                    allRadio.setChecked(false);
                    zaiDuRadio.setChecked(true);
                    feiZaiDuRadio.setChecked(false);
                    break;
                case 2:
                    allRadio.setChecked(false);
                    zaiDuRadio.setChecked(false);
                    feiZaiDuRadio.setChecked(true);
                    break;
                default:
                    allRadio.setChecked(false);
                    zaiDuRadio.setChecked(false);
                    feiZaiDuRadio.setChecked(false);
                    break;
            }
        } catch (JSONException e) {
            // A missing required key ends the update here, showing the toast and leaving the later
            // labels and radios as they were.
            e.printStackTrace();
            Toast.makeText(context, "参数出错！", Toast.LENGTH_LONG).show();
        }
    }
}
