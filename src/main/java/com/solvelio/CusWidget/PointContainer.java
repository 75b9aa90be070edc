/*
 * Row of centered indicator dots; setPoints replaces all children with count white circles
 * outlined in grey.
 */
package com.solvelio.CusWidget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.logutil.DensityUtil;

/**
 * 引导页的圆点
 */
public class PointContainer extends LinearLayout {

    public PointContainer(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public PointContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void setPoints(int count) {
        removeAllViews();
        // 8 dp dots with 4 dp margins on each side, so neighbours sit 8 dp apart; at density 2
        // that is 16 px.
        int size = (int) DensityUtil.dpToPx(8);
        // A count of zero or less leaves the row empty.
        for (int i = 0; i < count; i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(0xFFFFFFFF);
            // Stroke width is in raw pixels, so the outline stays 1 px at any density.
            dot.setStroke(1, 0xFF888888);
            View point = new View(getContext());
            point.setBackground(dot);
            LayoutParams lp = new LayoutParams(size, size);
            lp.setMargins(size / 2, 0, size / 2, 0);
            addView(point, lp);
        }
    }
}
