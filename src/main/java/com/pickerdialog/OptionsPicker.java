/*
 * Builds a three-wheel picker dialog in code: a bar with cancel, title and confirm above three
 * equal-width NumberPickers. The Builder only holds the listener, title and starting indices;
 * after build, setLinkedOptions or setIndependentOptions must fill the wheels before show. Linked
 * mode keeps the nested lists so the wheel listeners can reload lower wheels, while independent
 * mode nulls them so those listeners do nothing. Confirm dismisses the dialog and reports the
 * three wheel indices.
 */
package com.pickerdialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

/**
 * 三列滚轮选择框: 联动 (第二、三列随前一列变化) 或各自独立; 确定时回调三列的选中位置.
 */
public class OptionsPicker {

    public interface OnSelectListener {
        void onSelect(int option1, int option2, int option3, View v);
    }

    public static class Builder {
        private final Context context;
        private final OnSelectListener listener;
        private int option1, option2, option3;
        private String title = "";

        public Builder(Context context, OnSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public Builder setSelection(int option1, int option2, int option3) {
            this.option1 = option1;
            this.option2 = option2;
            this.option3 = option3;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public OptionsPicker build() {
            return new OptionsPicker(this);
        }
    }

    private final Builder builder;
    private final Dialog dialog;
    private final NumberPicker[] wheels = new NumberPicker[3];
    /**
     * Non-null only in linked mode; linked3 is indexed first by wheel 0 and then by wheel 1.
     */
    private List<List<String>> linked2;
    private List<List<List<String>>> linked3;

    private OptionsPicker(Builder builder) {
        this.builder = builder;
        Context context = builder.context;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        Button cancel = new Button(context);
        cancel.setText("取消");
        TextView titleView = new TextView(context);
        titleView.setText(builder.title);
        titleView.setGravity(Gravity.CENTER);
        Button ok = new Button(context);
        ok.setText("确定");
        bar.addView(cancel);
        bar.addView(titleView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(ok);
        root.addView(bar);

        LinearLayout row = new LinearLayout(context);
        for (int i = 0; i < 3; i++) {
            wheels[i] = new NumberPicker(context);
            // Blocking descendant focus keeps the picker's inner text field from taking focus and
            // raising the keyboard.
            wheels[i].setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            row.addView(wheels[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(row);
        dialog.setContentView(root);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Values are list indices because setItems fixes the minimum at 0; a wheel showing
                // the single blank entry for an empty list reports 0.
                OptionsPicker.this.builder.listener.onSelect(wheels[0].getValue(), wheels[1].getValue(),
                        wheels[2].getValue(), v);
            }
        });
        wheels[0].setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (linked2 != null) {
                    // Wheel 1 keeps its old index if the new list is long enough and is clamped
                    // otherwise: moving wheel 0 to an item with 2 children while wheel 1 sits at 4
                    // leaves it at 1.
                    setItems(wheels[1], linked2.get(newVal), wheels[1].getValue());
                    // Wheel 1's value is read after its reload, so wheel 2 is chosen by the
                    // already clamped index.
                    setItems(wheels[2], linked3.get(newVal).get(wheels[1].getValue()), wheels[2].getValue());
                }
            }
        });
        wheels[1].setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (linked3 != null) {
                    // Wheel 0's current value picks the outer list, so the two wheels together
                    // locate wheel 2's items.
                    setItems(wheels[2], linked3.get(wheels[0].getValue()).get(newVal), wheels[2].getValue());
                }
            }
        });
    }

    private static void setItems(NumberPicker wheel, List<String> items, int selection) {
        // An empty list shows one blank entry, because a NumberPicker range needs max at least
        // min.
        List<String> shown = items.isEmpty() ? Collections.singletonList("") : items;
        // Clearing the old labels first keeps them from being paired with the new range while min
        // and max change, which can index past the old array when the new list is longer.
        wheel.setDisplayedValues(null);
        wheel.setMinValue(0);
        wheel.setMaxValue(shown.size() - 1);
        wheel.setDisplayedValues(shown.toArray(new String[0]));
        // Clamps the selection into range: 5 on a 3-item list gives 2, and -1 gives 0.
        wheel.setValue(Math.max(0, Math.min(selection, shown.size() - 1)));
    }

    /**
     * 联动: 第二列是第一列选中项的子项, 第三列是第二列选中项的子项
     */
    public void setLinkedOptions(List<String> options1, List<List<String>> options2, List<List<List<String>>> options3) {
        linked2 = options2;
        // Stored before filling, so later wheel changes cascade from these lists.
        linked3 = options3;
        setItems(wheels[0], options1, builder.option1);
        // Uses wheel 0's clamped value, so every options1 index needs entries in options2 and
        // options3, or get throws IndexOutOfBoundsException.
        setItems(wheels[1], options2.get(wheels[0].getValue()), builder.option2);
        setItems(wheels[2], options3.get(wheels[0].getValue()).get(wheels[1].getValue()), builder.option3);
    }

    /**
     * 三列各自独立
     */
    public void setIndependentOptions(List<String> options1, List<String> options2, List<String> options3) {
        linked2 = null;
        linked3 = null;
        setItems(wheels[0], options1, builder.option1);
        setItems(wheels[1], options2, builder.option2);
        setItems(wheels[2], options3, builder.option3);
    }

    public void show() {
        dialog.show();
    }
}
