/*
 * Layout that lets a horizontal right-swipe drag its parent view sideways and, on release, either
 * springs the parent back or slides it off and tells a listener to finish. Intercept checks pick
 * out horizontal drags. onTouchEvent scrolls the parent and, on release, picks the outcome from
 * distance and velocity. computeScroll drives the Scroller animation and fires the listener once a
 * finishing slide ends. The scrolled view is the parent captured in onLayout, so that must have
 * run before any touch is handled.
 */
package com.solvelio.CusWidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.logutil.AppLogger;

public class SildingFinishLayout extends RelativeLayout {
    /**
     * When true, touch events pass through untouched and no swiping happens.
     */
    public boolean disabled = false;
    private boolean dragging;
    private int downX;
    private int downY;
    private int lastX;
    private Scroller scroller;
    private ViewGroup contentView;
    private int layoutWidth;
    private int touchSlop;
    private OnSildingFinishListener finishListener;
    /**
     * Set when a release chooses to finish, so computeScroll knows the ending animation should
     * call the listener.
     */
    private boolean finishPending;

    public SildingFinishLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SildingFinishLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scroller = new Scroller(context);
    }

    /**
     * Ends at scrollX −width+1, one pixel short of fully off-screen; width 1080 from scrollX −300
     * gives delta 780, dx −779 and a 780ms animation.
     */
    private void scrollToFinish() {
        int destX = layoutWidth;
        int delta = contentView.getScrollX() + destX;
        scroller.startScroll(contentView.getScrollX(), 0, -delta + 1, 0,
                Math.abs(delta));
        postInvalidate();
    }

    /**
     * Returns scrollX to 0, taking as many milliseconds as there are pixels to cover.
     */
    private void scrollBack() {
        int delta = contentView.getScrollX();
        scroller.startScroll(contentView.getScrollX(), 0, -delta, 0,
                Math.abs(delta));
        postInvalidate();
    }

    @Override
    public void computeScroll() {
        // Each frame moves the parent to the Scroller's position and asks for another frame until
        // the animation ends.
        if (scroller.computeScrollOffset()) {
            contentView.scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
            if (scroller.isFinished()) {
                // With no listener, a finishing slide is undone by scrolling back, so the view
                // does not stay off-screen.
                if (finishPending) {
                    if (finishListener != null)
                        finishListener.onFinish();
                    else {
                        scrollBack();
                        finishPending = false;
                    }
                }
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (disabled)
            return false;
        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = (int) ev.getRawX();
                downY = (int) ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                int differrentX = (int) ev.getRawX() - downX;
                int differentY = (int) ev.getRawY() - downY;
                // Claims the gesture only once it has moved more than the touch slop sideways
                // while staying within the slop vertically; children keep taps and vertical
                // scrolls.
                if (Math.abs(differrentX) > touchSlop
                        && Math.abs(differentY) < touchSlop)
                    return true;
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            // The parent, not this layout, is scrolled, so the whole parent content moves with the
            // finger.
            contentView = (ViewGroup) getParent();
            layoutWidth = getWidth();
        }
    }

    private VelocityTracker velocityTracker = null;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (disabled)
            return false;
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                int curX = (int) event.getRawX();
                // A rightward finger move gives a negative deltaX, and scrollBy with a negative x
                // moves the content to the right.
                int deltaX = lastX - curX;
                lastX = curX;
                int differrentX = (int) event.getRawX() - downX;
                int differentY = (int) event.getRawY() - downY;
                if (Math.abs(differrentX) > touchSlop && Math.abs(differentY) < touchSlop) {
                    dragging = true;
                }
                // Scrolling follows the finger only while its total movement since the down event
                // is to the right.
                if (differrentX >= 0 && dragging)
                    contentView.scrollBy(deltaX, 0);
                break;
            case MotionEvent.ACTION_UP:
                dragging = false;
                velocityTracker.computeCurrentVelocity(1000);//初始化速度追踪
                int velocityX = (int) velocityTracker.getXVelocity();
                AppLogger.log("velocityX", "---velocityX---|" + velocityX);
                // Example: width 1080 springs back while scrollX > -540 and velocity <= 100 px/s (a
                // rightward fling is positive); anything else finishes.
                if (contentView.getScrollX() > -layoutWidth / 2 && (velocityX <= 100)) {//手指松开，判断当前view滑动距离是否小于布局的2分之一,同时往右边滑动的速度是否不大于100
                    scrollBack();
                    finishPending = false;
                } else {
                    finishPending = true;
                    scrollToFinish();
                }
                // Recycled on every release; a new tracker is obtained on the next event.
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
        }
        // Every event is consumed, so this layout keeps receiving the rest of the gesture once it
        // has it.
        return true;
    }

    public void setOnSildingFinishListener(OnSildingFinishListener onSildingFinishListener) {
        finishListener = onSildingFinishListener;
    }

    public interface OnSildingFinishListener {
        void onFinish();
    }

}
