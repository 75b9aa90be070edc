/*
 * Navigation bar built entirely in code as a RelativeLayout: a left group with the back icon and a
 * text button, a right group with two icons and a text button, a centered single-line title and a
 * thin progress strip along the bottom. Only the back icon and the title start visible; pages show
 * the other parts through the public fields. Load progress arrives through onCount.
 */
package com.solvelio.CusWidget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.logutil.DensityUtil;
import com.solvelio.R;
import com.solvelio.callback.IntCallback;

/**
 * 带返回键的导航条: 左边返回图标/按钮, 标题, 右边按钮/图标, 右边第二个图标, 底部页面加载进度.
 * 样式来自 ConfigManager 读到的配置 (静态字段).
 */
public class ActionbarBack extends RelativeLayout implements IntCallback {
    /**
     * ARGB colors and sp sizes are read only while a bar is built, so changing them affects bars
     * created afterwards, not ones already showing.
     */
    public static int defaultBackgroundColor = 0xFFC52627;
    public static int titleTextSize = 20;
    public static int buttonTextSize = 12;
    public static int titleTextColor = 0xFFFFFFFF;
    public static int buttonTextColor = 0xFFFFFFFF;

    public TextView titleView;
    public ImageView leftIcon;
    public TextView leftButton;
    public ImageView rightIcon;
    public TextView rightButton;
    public ImageView rightSecondIcon;
    public ProgressBar progressBar;

    public ActionbarBack(Context context) {
        super(context);
        setupViews();
    }

    public ActionbarBack(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews();
    }

    private void setupViews() {
        // Sizes are converted at system density: 8 dp padding, 44 dp square icon slots and a 48 dp
        // minimum height.
        int pad = (int) DensityUtil.dpToPx(8);
        int icon = (int) DensityUtil.dpToPx(44);
        setBackgroundColor(defaultBackgroundColor);
        setMinimumHeight((int) DensityUtil.dpToPx(48));

        LinearLayout left = new LinearLayout(getContext());
        left.setGravity(Gravity.CENTER_VERTICAL);
        leftIcon = new ImageView(getContext());
        leftIcon.setImageResource(R.drawable.solvelio_back);
        leftIcon.setPadding(pad, pad, pad, pad);
        leftIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an Activity can handle back; with any other context the click does nothing.
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).onBackPressed();
                }
            }
        });
        left.addView(leftIcon, icon, icon);
        leftButton = newButton();
        left.addView(leftButton);
        // Full height lets CENTER_VERTICAL center the group's items within the bar.
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lp.addRule(ALIGN_PARENT_LEFT);
        addView(left, lp);

        LinearLayout right = new LinearLayout(getContext());
        right.setGravity(Gravity.CENTER_VERTICAL);
        // Children are added left to right, so the order is second icon, icon, then the button at
        // the far edge.
        rightSecondIcon = newIcon(pad);
        right.addView(rightSecondIcon, icon, icon);
        rightIcon = newIcon(pad);
        right.addView(rightIcon, icon, icon);
        rightButton = newButton();
        right.addView(rightButton);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lp.addRule(ALIGN_PARENT_RIGHT);
        addView(right, lp);

        titleView = new TextView(getContext());
        titleView.setSingleLine(true);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleTextSize);
        titleView.setTextColor(titleTextColor);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Centered on the whole bar rather than between the side groups, and added after them so
        // it draws on top.
        lp.addRule(CENTER_IN_PARENT);
        addView(titleView, lp);

        // Horizontal style shows a 0 to 100 fill; the bar stays hidden until onCount reports
        // progress below 100.
        progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setVisibility(GONE);
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, (int) DensityUtil.dpToPx(2));
        lp.addRule(ALIGN_PARENT_BOTTOM);
        addView(progressBar, lp);
    }

    private ImageView newIcon(int pad) {
        ImageView view = new ImageView(getContext());
        view.setPadding(pad, pad, pad, pad);
        view.setVisibility(GONE);
        return view;
    }

    private TextView newButton() {
        TextView view = new TextView(getContext());
        int pad = (int) DensityUtil.dpToPx(10);
        view.setPadding(pad, 0, pad, 0);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonTextSize);
        view.setTextColor(buttonTextColor);
        view.setVisibility(GONE);
        return view;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * 页面加载进度 0-100
     */
    @Override
    public void onCount(int count) {
        progressBar.setProgress(count);
        // For example, 40 shows a 40% strip, and 100 or more hides it.
        progressBar.setVisibility(count >= 100 ? GONE : VISIBLE);
    }
}
