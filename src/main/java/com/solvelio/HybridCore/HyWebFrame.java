/*
 * Hosts a pull-to-refresh HybWebView under a full-size loading overlay, and moves the frame when
 * the soft keyboard opens. The web view reports loading through onChecked, which shows the overlay
 * and runs its frame animation, or hides and stops it. A global-layout listener registered while
 * attached calls adjustForKeyboard on every layout pass, which caches whether the keyboard is up.
 * onInterceptTouchEvent records each touch-down height for that scroll and, while the keyboard is
 * up, turns short, still taps into OnTapListener calls. The context must be an Activity, because
 * setup and the keyboard check cast it.
 */
package com.solvelio.HybridCore;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.solvelio.R;
import com.solvelio.callback.BooleanCallback;

import java.util.Date;

/**
 * @filename 此类：用于控件框架
 */
public class HyWebFrame extends FrameLayout implements BooleanCallback {
    public HybWebView webView;
    public View progressView;
    public ImageView animationView;

    public HyWebFrame(Context context) {
        super(context);
        setupViews();
    }

    public HyWebFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews();
    }

    public HyWebFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupViews();
    }

    /**
     * Child order matters: the overlay is added after the web view, so it is drawn above it and
     * gets touches first when visible.
     */
    private void setupViews() {
        //webview
        webView = new HybWebView(getContext());
        webView.setMode(PullToRefreshBase.Mode.BOTH);
        LayoutParams matchMatch = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(webView, matchMatch);
        webView.setWebLoadingListener(this);
        //progressbar
        progressView = LayoutInflater.from(getContext()).inflate(R.layout.view_progressbar, null);
        matchMatch = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(progressView, matchMatch);
        progressView.setVisibility(GONE);
        // Searches this frame's children, so it finds the image inside the overlay just inflated;
        // the overlay must contain that id.
        animationView = findViewById(R.id.animation_iv);

        // The Activity window's content root, measured against the visible display frame to detect
        // the keyboard.
        contentView = ((Activity)getContext()).getWindow().getDecorView().findViewById(android.R.id.content);

        // Consumes every touch on the visible overlay, so the page underneath cannot be tapped or
        // scrolled while loading.
        progressView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    private int pendingCount = 0;
    @Override
    public void onChecked(boolean isChecked) {
        if(isChecked){
            progressView.setVisibility(VISIBLE);
            if (!((AnimationDrawable)animationView.getDrawable()).isRunning()) {
                ((AnimationDrawable)animationView.getDrawable()).start();
            }
        }else{
            progressView.setVisibility(GONE);
            if (((AnimationDrawable)animationView.getDrawable()).isRunning()) {
                ((AnimationDrawable)animationView.getDrawable()).stop();
            }
        }
    }

    private boolean keyboardVisible = false;
    private float rawTouchY = 0f;
    View contentView;
    
    // 可见区域比内容区矮100dp以上时视为软键盘弹出，返回软键盘是否弹出
    private boolean adjustForKeyboard(){
        
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);

        DisplayMetrics metrics = contentView.getResources().getDisplayMetrics();
        int heightDiff = contentView.getBottom() - r.bottom;
        
        if (((Activity)getContext()).getIntent().getExtras()!=null &&
               ((Activity)getContext()).getIntent().getExtras().getInt("inputMode",0)==WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN 
                && heightDiff > (metrics.density * 100f)) {
            float y=0;
            if(rawTouchY>0){
                int[] location = new int[2];
                getLocationOnScreen(location);
                y = rawTouchY- (location[1]+ r.bottom)/2;
                
                // Clamps the scroll between 0 and the height hidden below the visible area.
                if(y>(getBottom()- r.bottom)){
                    y = getBottom()- r.bottom;
                }else if(y<0){
                    y=0;
                }
                scrollTo(0,(int)y);
            }else{
                scrollTo(0,0);
            }
        }else{
            scrollTo(0,0);
        }

        return heightDiff > (metrics.density * 100f);
    }

    /**
     * Layout passes happen as the keyboard opens and closes, so the cached keyboardVisible follows
     * it.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            keyboardVisible = adjustForKeyboard();
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
         getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removed on detach, matching the add on attach, so a detached frame is not called on
        // later layouts.
        getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);

        Log.e("onDetachedFromWindow", "onDetachedFromWindow--------->");
        if (((AnimationDrawable)animationView.getDrawable()).isRunning()) {
            ((AnimationDrawable)animationView.getDrawable()).stop();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {

            rawTouchY=ev.getRawY();
            Log.e("onGlobalLayout", "onGlobalLayout ACTION_DOWN ev.getY()=" + ev.getY()+","+ev.getRawY());
        }

        // Tap detection applies only while the keyboard is up. Down stores the time and position,
        // a move beyond 5px in either axis zeroes the time, and an up within 500ms of the down
        // calls onTap and is consumed, so the child views never receive it.
        if (tapListener != null && keyboardVisible) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downTime = new Date().getTime();
                    downX = ev.getX();
                    downY = ev.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    if(new Date().getTime()-downTime<500){
                        tapListener.onTap();
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (ev.getX()-downX>5||ev.getX()-downX<-5||ev.getY()-downY>5||ev.getY()-downY<-5){
                        downTime=0;
                    }
                    break;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Zeroing downTime on a move makes the elapsed time at up far above 500ms, so a drag never
     * counts as a tap.
     */
    private long downTime = 0;
    private float downX = 0;
    private float downY = 0;

    public interface OnTapListener {
        void onTap();
    }

    private OnTapListener tapListener=null;
    public void setListener(OnTapListener tapListener){
        this.tapListener=tapListener;
    }
}
