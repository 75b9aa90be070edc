/*
 * A two-tab header with a sliding cursor under the active tab, plus a back area that finishes the
 * hosting activity with a custom exit animation. Tab views send their clicks to onClick. It
 * ignores a tap on the tab that is already selected; otherwise it updates selectedIndex, slides
 * the cursor by one cursor width and notifies the listener with index 0 or 1. selectedIndex starts
 * at 0, so the first tab counts as active when the bar is built.
 */
package com.calroria.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calroria.R;

public class IMTitleTabBar extends RelativeLayout implements View.OnClickListener {

    private TextView firstTab, secondTab;
    private View cursorView;
    /**
     * Holds 0 or 1. onClick compares against it to suppress repeat selections, so the listener
     * fires only when the selection actually changes.
     */
    private int selectedIndex;

    private OnTabSelectedListener listener;

    public interface OnTabSelectedListener {
        public void onTabSelected(int selectedIndex);
    }

    public IMTitleTabBar(Context context) {
        super(context);
        initView(context, null);
    }

    public IMTitleTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public IMTitleTabBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.im_title_tab_bar, this);

        firstTab = (TextView) findViewById(R.id.tvTab0);
        secondTab = (TextView) findViewById(R.id.tvTab1);
        cursorView = findViewById(R.id.vTabCur);

        firstTab.setOnClickListener(this);
        secondTab.setOnClickListener(this);

        selectedIndex = 0;

        // overridePendingTransition is called right after finish so that the custom exit animation
        // applies; getContext() must be an Activity for either cast to succeed.
        findViewById(R.id.left_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) getContext()).finish();
                ((Activity) getContext()).overridePendingTransition(R.anim.em_back_left_in, R.anim.em_back_right_out);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tvTab0) {
            // 第一个标签
            if (selectedIndex == 0) {
                return;
            }

            selectedIndex = 0;
            // 动画
            TranslateAnimation animation = new TranslateAnimation(0 + cursorView.getWidth(), 0, 0, 0);
            animation.setDuration(200);
            animation.setFillAfter(true);
            cursorView.startAnimation(animation);

            if (listener != null) {
                listener.onTabSelected(selectedIndex);
            }
        } else if (v.getId() == R.id.tvTab1) {
            // 第二个标签
            if (selectedIndex == 1) {
                return;
            }

            selectedIndex = 1;
            // 动画
            TranslateAnimation animation = new TranslateAnimation(0, 0 + cursorView.getWidth(), 0, 0);
            animation.setDuration(200);
            animation.setFillAfter(true);
            cursorView.startAnimation(animation);

            if (listener != null) {
                listener.onTabSelected(selectedIndex);
            }
        }
    }

    public void setListener(OnTabSelectedListener listener) {
        this.listener = listener;
    }
}
