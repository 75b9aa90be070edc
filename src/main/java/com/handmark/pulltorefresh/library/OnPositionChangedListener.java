/*
 * One-method callback that hands its implementer a single int position.
 */
package com.handmark.pulltorefresh.library;

public interface OnPositionChangedListener {
    void onPositionChanged(int position);
}
