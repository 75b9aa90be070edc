/*
 * Loading layout that replaces the stock header contents with one frame animation taken from
 * PulltorefreshManager. While the user pulls, it holds the frame that matches the pull distance;
 * once the pull reaches full extent, it plays the animation. onLoadingDrawableSet creates
 * animationDrawable, so it must have run before any pull or reset, since both use that field.
 */
package com.handmark.pulltorefresh.library.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.R;
import com.handmark.pulltorefresh.library.PulltorefreshManager;

@SuppressLint("ViewConstructor")
public class MyLoadingLayout extends LoadingLayout {

    public MyLoadingLayout(Context context, PullToRefreshBase.Mode mode, PullToRefreshBase.Orientation scrollDirection, TypedArray attrs) {
        super(context, mode, scrollDirection, attrs);
    }


    @Override
    protected void pullToRefreshImpl() {

    }

    private LinearLayout centerLayout;
    private ImageView imageView;

    private AnimationDrawable animationDrawable;
    @Override
    protected void onPullImpl(float scaleOfLayout) {
        // Below full extent the animation is stopped and held on one frame; at 1 or above it
        // plays.
        if(scaleOfLayout<1)
        {
            if(animationDrawable.isRunning())
            {
                animationDrawable.stop();
            }
            // Map the pull progress onto one of the animation frames
            int position= (int) ((((double)(scaleOfLayout*100))/(100d/animationDrawable.getNumberOfFrames())));
            // Example: with 10 frames, scale 0.35 gives 35 / 10 = 3.5, which truncates to frame 3.
            // The clamp keeps the index at or below the last frame.
            animationDrawable.selectDrawable(position>=animationDrawable.getNumberOfFrames()?animationDrawable.getNumberOfFrames()-1:position);
        }
        else{
            animationDrawable.start();
        }
    }

    @Override
    protected void onLoadingDrawableSet(Drawable imageDrawable) {
        // The imageDrawable argument is ignored; the manager's animation is shown instead.
        animationDrawable= PulltorefreshManager.getInstance().getLoadingAnimation(getContext());
        imageView=new ImageView(getContext());
        imageView.setImageDrawable(animationDrawable);
        centerLayout = findViewById(R.id.pull_to_refresh_center_LinearLayout);
        // Emptying centerLayout and the left frame removes the layout's default children before
        // the animation view is added.
        centerLayout.removeAllViews();
        centerLayout.addView(imageView,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        findViewById(R.id.fl_inner).setPadding(0,0,0,0);
        FrameLayout frameLayout = findViewById(R.id.pull_to_refresh_Left_FrameLayout);
        frameLayout.removeAllViews();

    }

    @Override
    protected int getDefaultDrawableResId() {
        return R.drawable.loading_1;
    }

    @Override
    protected void refreshingImpl() {
        // Only mHeaderImage's view animation is cleared; the frame animation stays as onPullImpl
        // last left it.
        mHeaderImage.clearAnimation();
    }

    @Override
    protected void releaseToRefreshImpl() {
    }

    @Override
    protected void resetImpl() {
        // Stopping the animation on reset means the next pull begins from a held frame.
        mHeaderImage.clearAnimation();
        if(animationDrawable.isRunning()){
            animationDrawable.stop();
        }
    }

}
