/*
 * Shows a right-side panel for editing a filter held in a caller-supplied JSONObject, and hands
 * that same object back when OK is pressed. Three text rows show the string at index kc_i, ls_i
 * and bq_i of the arrays kc_arr, ls_arr and bq_arr. Two sets of three radio buttons mirror the
 * ints zd and jy. Tapping a text row opens a ListSelectDialog whose pick is written straight into
 * the filter, and each radio listener writes its value when checked. setFilter must run before the
 * first show, because onCreate renders from the filter through refreshViews; Reset rewrites the
 * keys and renders again.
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
 * Registered in onCreate as the click listener for the lesson, teacher, tag, reset and OK buttons.
 */
public class GradeFilterDialog extends RightSideDialog implements View.OnClickListener {

    /**
     * Two sets of three buttons: allRadio, oneOneRadio and oneDuoRadio stand for zd values 0, 1
     * and 2; allOneRadio, jyedRadio and weiJyRadio stand for jy values 0, 1 and 2.
     */
    RadioButton allRadio, oneOneRadio, oneDuoRadio, allOneRadio, weiJyRadio, jyedRadio;
    TextView lessonText, teacherText, tagText;
    /**
     * Held by reference, not copied, so every put in this dialog changes the caller's object, even
     * if the dialog is later closed without OK.
     */
    JSONObject filter;
    /**
     * May stay null; OK then only dismisses.
     */
    private FilterListener listener;

    public GradeFilterDialog(Context context) {
        super(context);

    }

    /**
     * For each index/array pair, an index inside the array shows that entry and anything else
     * shows the placeholder text. For example, -1 after Reset, or 5 with a 3-entry array, both
     * show the placeholder.
     */
    private void refreshViews() {
        try {
            int lessonIndex = filter.getInt("kc_i");
            JSONArray lessonArray = filter.getJSONArray("kc_arr");
            if (lessonIndex >= 0 && lessonIndex < lessonArray.length()) {
                lessonText.setText(lessonArray.getString(lessonIndex));
            } else {
                lessonText.setText("选择课程");
            }
            int teacherIndex = filter.getInt("ls_i");
            JSONArray teacherArray = filter.getJSONArray("ls_arr");
            if (teacherIndex >= 0 && teacherIndex < teacherArray.length()) {
                teacherText.setText(teacherArray.getString(teacherIndex));
            } else {
                teacherText.setText("选择老师");
            }
            int tagIndex = filter.getInt("bq_i");
            JSONArray tagArray = filter.getJSONArray("bq_arr");
            if (tagIndex >= 0 && tagIndex < tagArray.length()) {
                tagText.setText(tagArray.getString(tagIndex));
            } else {
                tagText.setText("选择标签");
            }
            // A zd of 0, 1 or 2 checks exactly one button of the first set, and any other value
            // leaves all three unchecked. Checking a button here can fire its listener, which only
            // writes back the same zd value.
            switch (filter.getInt("zd")) {
                case 0://全部
                    allRadio.setChecked(true);
                    oneOneRadio.setChecked(false);
                    oneDuoRadio.setChecked(false);
                    break;
                case 1://一对一
                    allRadio.setChecked(false);
                    oneOneRadio.setChecked(true);
                    oneDuoRadio.setChecked(false);
                    break;
                case 2://一对多
                    allRadio.setChecked(false);
                    oneOneRadio.setChecked(false);
                    oneDuoRadio.setChecked(true);
                    break;
                default:
                    allRadio.setChecked(false);
                    oneOneRadio.setChecked(false);
                    oneDuoRadio.setChecked(false);
                    break;
            }
            // Same pattern for jy: 1 maps to jyedRadio and 2 to weiJyRadio, matching the values
            // their listeners write in onCreate.
            switch (filter.getInt("jy")) {
                case 0://全部
                    allOneRadio.setChecked(true);
                    jyedRadio.setChecked(false);
                    weiJyRadio.setChecked(false);
                    break;
                case 1:
                    allOneRadio.setChecked(false);
                    jyedRadio.setChecked(true);
                    weiJyRadio.setChecked(false);
                    break;
                case 2:
                    allOneRadio.setChecked(false);
                    jyedRadio.setChecked(false);
                    weiJyRadio.setChecked(true);
                    break;
                default:
                    allOneRadio.setChecked(false);
                    jyedRadio.setChecked(false);
                    weiJyRadio.setChecked(false);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(context, "参数出错！", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The layout must contain every id onCreate looks up, or the setOnClickListener and setChecked
     * calls on a null view fail.
     */
    @Override
    public int getLayoutId() {
        return R.layout.dlg_right_in_grade_filter;
    }

    public void setListener(FilterListener listener) {
        this.listener = listener;
    }

    /**
     * Only stores the reference and does not redraw, so a filter set after the dialog was created
     * is not shown until Reset or a later refreshViews.
     */
    public void setFilter(JSONObject filter) {
        this.filter = filter;
    }

    @Override
    public void onClick(View v) {
        try {

            // Each picker opens with the current index highlighted. Its callback stores the picked
            // position and updates only its own text row, without calling refreshViews.
            switch (v.getId()) {
                case R.id.btnLesson:
                    new ListSelectDialog(context, filter.getJSONArray("kc_arr"), filter.getInt("kc_i"), new ListSelectDialog.ItemSelectListener() {
                        @Override
                        public void onItemSelected(int p) {
                            try {
                                filter.put("kc_i", p);
                                lessonText.setText(filter.getJSONArray("kc_arr").getString(p));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }).show();
                    break;
                case R.id.btnTeacher:
                    new ListSelectDialog(context, filter.getJSONArray("ls_arr"), filter.getInt("ls_i"), new ListSelectDialog.ItemSelectListener() {
                        @Override
                        public void onItemSelected(int p) {
                            try {
                                filter.put("ls_i", p);
                                teacherText.setText(filter.getJSONArray("ls_arr").getString(p));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }).show();
                    break;

                case R.id.btnTag:
                    new ListSelectDialog(context, filter.getJSONArray("bq_arr"), filter.getInt("bq_i"), new ListSelectDialog.ItemSelectListener() {
                        @Override
                        public void onItemSelected(int p) {
                            try {
                                filter.put("bq_i", p);
                                tagText.setText(filter.getJSONArray("bq_arr").getString(p));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }).show();
                    break;

                // The listener gets the object passed to setFilter, which already holds every edit
                // made in this dialog.
                case R.id.btnOK:
                    if (listener != null) {
                        listener.onFilterConfirmed(filter);
                    }
                    dismiss();
                    break;
                // Reset puts -1 in the three indexes so the rows fall back to placeholders, and 0
                // in zd and jy so allRadio and allOneRadio end up checked. The views are then
                // redrawn from those values.
                case R.id.btnReset:
                    filter.put("kc_i", -1);
                    filter.put("ls_i", -1);
                    filter.put("bq_i", -1);
                    filter.put("zd", 0);
                    filter.put("jy", 0);
                    refreshViews();
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * super.onCreate sets the content view and window, so it must run before the findViewById
     * calls below.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lessonText = (TextView) findViewById(R.id.tvLesson);
        teacherText = (TextView) findViewById(R.id.tvTeacher);
        tagText = (TextView) findViewById(R.id.tvTag);
        allRadio = (RadioButton) findViewById(R.id.radioAll0);
        oneOneRadio = (RadioButton) findViewById(R.id.radioOneOne);
        oneDuoRadio = (RadioButton) findViewById(R.id.radioOneDuo);
        allOneRadio = (RadioButton) findViewById(R.id.radioAll1);
        jyedRadio = (RadioButton) findViewById(R.id.radioJYed);
        weiJyRadio = (RadioButton) findViewById(R.id.radioWeiJY);
        findViewById(R.id.btnLesson).setOnClickListener(this);
        findViewById(R.id.btnTeacher).setOnClickListener(this);
        findViewById(R.id.btnTag).setOnClickListener(this);
        findViewById(R.id.btnReset).setOnClickListener(this);
        // OR-ing in a full alpha byte makes the stored colour opaque. A stored 0x3366CC becomes
        // 0xFF3366CC, and a missing key (default 0) gives opaque black.
        int color = 0xff000000 | context.getSharedPreferences("huati_style_configs", Context.MODE_PRIVATE).getInt("navigation_bar_background_color", 0x0);
        findViewById(R.id.btnOK).setBackgroundColor(color);
        findViewById(R.id.btnOK).setOnClickListener(this);
        // Each radio listener acts only when its button becomes checked, writing its own number
        // into zd or jy. Unchecking writes nothing, so each key keeps the value of the button most
        // recently checked or the value set by Reset.
        allRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    try {
                        filter.put("zd", 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        oneOneRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    try {
                        filter.put("zd", 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        oneDuoRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    try {
                        filter.put("zd", 2);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        allOneRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    try {
                        filter.put("jy", 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        jyedRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    try {
                        filter.put("jy", 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        weiJyRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    try {
                        filter.put("jy", 2);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Runs after the listeners are attached, so any button this checks fires a listener that
        // writes back the value just read.
        refreshViews();

    }

    /**
     * Receives the same, mutated filter object when OK is pressed.
     */
    public interface FilterListener {
        void onFilterConfirmed(JSONObject filter);
    }
}
