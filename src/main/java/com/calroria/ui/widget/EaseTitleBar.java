/*
 * Title bar view that inflates its own layout, reads the title and right text from XML attributes,
 * and wires the left area to finish the hosting activity. Callers may change the title or right
 * text later and attach a click handler or extra views to the right area.
 */
package com.calroria.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calroria.R;

/**
 * Title bar: a back area on the left that finishes the host activity, a centred title, and a
 * right area shown only when it has a text (XML titleBarRightText).
 */
public class EaseTitleBar extends RelativeLayout {
    private View leftLayout;
    private View rightLayout;
    private TextView titleView;
    private TextView rightText;

    public EaseTitleBar(Context context) {
        // With no attributes both strings read as null, so the right area starts hidden.
        this(context, null);
    }

    public EaseTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.ease_widget_title_bar, this);
        setBackgroundResource(R.color.im_title_bg);
        leftLayout = findViewById(R.id.left_layout);
        rightLayout = findViewById(R.id.right_layout);
        titleView = (TextView) findViewById(R.id.title);
        rightText = (TextView) findViewById(R.id.right_text);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EaseTitleBar);
        setTitle(a.getString(R.styleable.EaseTitleBar_titleBarTitle));
        setRightText(a.getString(R.styleable.EaseTitleBar_titleBarRightText));
        // Recycling returns the TypedArray to the framework once both strings are read.
        a.recycle();
        leftLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens when the view's context is not an Activity itself.
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).finish();
                }
            }
        });
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setRightText(String text) {
        rightText.setText(text);
        // Only null hides the right area; an empty string still leaves it visible.
        rightLayout.setVisibility(text == null ? GONE : VISIBLE);
    }

    public View getRightLayout() {
        return rightLayout;
    }

    public void setRightLayoutClickListener(OnClickListener listener) {
        rightLayout.setOnClickListener(listener);
    }
}
