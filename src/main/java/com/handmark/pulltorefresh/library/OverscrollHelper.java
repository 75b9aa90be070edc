/*
 * Turns the platform's non-touch overscroll reports into pull-to-refresh state. It picks the axis
 * from the scroll direction, works out where the scroll would land, and scrolls the header or
 * footer loading layout by the distance past the edge, scaled. A touch event during OVERSCROLLING,
 * or landing within fuzzyThreshold of either edge, resets the state. The two shorter overloads
 * supply range 0, threshold 0 and scale 1.
 */
package com.handmark.pulltorefresh.library;

import android.annotation.TargetApi;
import android.view.View;

/**
 * Helper class which contains logic for when the developer enables Overscroll.
 */
@TargetApi(9)
public final class OverscrollHelper {

    public static void overScrollBy(PullToRefreshBase<?> pullToRefreshBase,
                         int deltaX, int scrollX, int deltaY, int scrollY, boolean isTouchEvent) {
        overScrollBy(pullToRefreshBase, deltaX, scrollX, deltaY, scrollY, 0, isTouchEvent);
    }

    public static void overScrollBy(PullToRefreshBase<?> pullToRefreshBase,
                         int deltaX, int scrollX, int deltaY, int scrollY, int fuzzyThreshold, boolean isTouchEvent) {
        overScrollBy(pullToRefreshBase, deltaX, scrollX, deltaY, scrollY, 0, fuzzyThreshold, 1.0f,
                isTouchEvent);
    }

    public static void overScrollBy(PullToRefreshBase<?> pullToRefreshBase,
                         int deltaX, int scrollX, int deltaY, int scrollY,
                         int scrollRange, int fuzzyThreshold, float scaleFactor,
                         boolean isTouchEvent) {

        int delta, scrollValue, currentScrollValue;

        // VERTICAL is also the fallback for any other direction.
        switch (pullToRefreshBase.getPullToRefreshScrollDirection()) {
            case HORIZONTAL:
                delta = deltaX;
                scrollValue = scrollX;
                currentScrollValue = pullToRefreshBase.getScrollX();
                break;
            case VERTICAL:
            default:
                delta = deltaY;
                scrollValue = scrollY;
                currentScrollValue = pullToRefreshBase.getScrollY();
        }

        // Nothing happens while a refresh runs or while overscroll is disabled on the view.
        if (pullToRefreshBase.isPullToRefreshOverScrollEnabled() && !pullToRefreshBase.isRefreshing()) {
            final PullToRefreshBase.Mode mode = pullToRefreshBase.getMode();

            // Only non-touch overscroll moves the layout; a touch event can only reach the reset
            // branch below.
            if (mode.permitsPullToRefresh() && !isTouchEvent && delta != 0) {
                // Example: deltaY -30 at scrollY 10 gives -20. With threshold 0 this is past the
                // top edge, so the header path runs.
                final int newScrollValue = (delta + scrollValue);

                // Landing between the edges but outside both thresholds changes nothing. Landing
                // within fuzzyThreshold of 0 or of scrollRange resets the state.
                if (newScrollValue < (0 - fuzzyThreshold)) {
                    // Check the mode supports the overscroll direction, and
                    // then pull to refresh
                    if (mode.showHeaderLoadingLayout()) {
                        // OVERSCROLLING is set only on the first step, while the layout is still
                        // unscrolled.
                        if (currentScrollValue == 0) {
                            pullToRefreshBase.setState(PullToRefreshBase.State.OVERSCROLLING);
                        }
                        // Example: current 0, new -20 and scale 1 give a header scroll of -20;
                        // scale 2 would give -40.
                        pullToRefreshBase.setHeaderScroll((int) (scaleFactor * (currentScrollValue + newScrollValue)));
                    }

                } else if (newScrollValue > (scrollRange + fuzzyThreshold)) {
                    // Check the mode supports the overscroll direction, and
                    // then pull to refresh
                    if (mode.showFooterLoadingLayout()) {
                        if (currentScrollValue == 0) {
                            pullToRefreshBase.setState(PullToRefreshBase.State.OVERSCROLLING);
                        }
                        // Only the overshoot past scrollRange counts: range 100, new 130 and
                        // current 0 give 30.
                        pullToRefreshBase.setHeaderScroll((int) (scaleFactor * (currentScrollValue + newScrollValue - scrollRange)));
                    }

                } else if (Math.abs(newScrollValue) <= fuzzyThreshold
                        || Math.abs(newScrollValue - scrollRange) <= fuzzyThreshold) {
                    // Means we've stopped overscrolling, so scroll back to 0
                    // and reset
                    pullToRefreshBase.setState(PullToRefreshBase.State.RESET);
                }

            } else if (isTouchEvent && PullToRefreshBase.State.OVERSCROLLING == pullToRefreshBase.getState()) {
                // Means we're currently overscrolling, so scroll back to 0 and
                // reset
                pullToRefreshBase.setState(PullToRefreshBase.State.RESET);
            }
        }
    }

    /**
     * Checks whether the given view allows over scrolling.
     *
     * @return true if the view's over-scroll mode is not {@link View#OVER_SCROLL_NEVER}
     */
    static boolean isAndroidOverScrollEnabled(View view) {
        // OVER_SCROLL_ALWAYS and OVER_SCROLL_IF_CONTENT_SCROLLS both count as enabled.
        return view.getOverScrollMode() != View.OVER_SCROLL_NEVER;
    }
}
