/*
 * Shows an on/off state as one of two stacked images inside a frame inflated from a layout. The
 * constructor reads optional open and closed drawables and a starting status from XML attributes,
 * and showOpen and showClose then swap which image is visible.
 */
package com.briveno.wukongzhujiao.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.briveno.wukongzhujiao.R;

public class EaseSwitchButton extends FrameLayout {

    private ImageView openImage;
    private ImageView closeImage;
    
    public EaseSwitchButton(Context context) {
        this(context, null);
    }

    public EaseSwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // Attributes not set in XML give null drawables and status 0; the array is recycled once
        // the three values have been read.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.EaseSwitchButton);
        
        // Attributes are read by their index in the EaseSwitchButton styleable.
        Drawable openImage = ta.getDrawable(R.styleable.EaseSwitchButton_switchOpenImage);
        Drawable closeImage = ta.getDrawable(R.styleable.EaseSwitchButton_switchCloseImage);
        int switchStatus = ta.getInt(R.styleable.EaseSwitchButton_switchStatus, 0);
        ta.recycle();
        
        // Inflation has to come before the two lookups below, because both image views come from
        // this layout.
        LayoutInflater.from(context).inflate(R.layout.ease_widget_switch_button, this);
        this.openImage = (ImageView) findViewById(R.id.iv_switch_open);
        this.closeImage = (ImageView) findViewById(R.id.iv_switch_close);
        
        //setup images
        if(openImage != null)
            this.openImage.setImageDrawable(openImage);
        if(closeImage != null)
            this.closeImage.setImageDrawable(closeImage);
        // Only status 1 changes the start state; any other value leaves whatever visibility the
        // layout itself defines.
        if(switchStatus == 1){
            showClose();
        }
    }
    
    public EaseSwitchButton(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);
    }
    
    public void showOpen(){
        openImage.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the hidden image's space, so the frame's measured size
        // stays the same in both states.
        closeImage.setVisibility(View.INVISIBLE);
    }
    
    public void showClose(){
        openImage.setVisibility(View.INVISIBLE);
        closeImage.setVisibility(View.VISIBLE);
    }

}
