/*
 * Reuses the inherited back icon as leftIconButton but removes its image and click handler and
 * hides it, so the bar starts with no left action.
 */
package com.solvelio.CusWidget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 标签页的导航条: 没有默认的返回键, 左边图标由页面设置 (leftIconButton).
 */
public class ActionbarTitle extends ActionbarBack {
    public ImageView leftIconButton;

    public ActionbarTitle(Context context) {
        super(context);
        setupLeft();
    }

    public ActionbarTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupLeft();
    }

    private void setupLeft() {
        // Same view object as leftIcon, so changes through either field affect both.
        leftIconButton = leftIcon;
        leftIconButton.setImageDrawable(null);
        leftIconButton.setOnClickListener(null);
        leftIconButton.setVisibility(GONE);
    }
}
