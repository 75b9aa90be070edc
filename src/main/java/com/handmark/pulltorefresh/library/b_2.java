package com.handmark.pulltorefresh.library;

public interface b_2 {
    void onPositionChanged(int position);
}
