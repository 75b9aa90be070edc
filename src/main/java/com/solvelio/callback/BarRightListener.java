/*
 * Two setters, each handed the text for one right-side button.
 */
package com.solvelio.callback;

/**
 * 导航条右边按钮设置监听
 */
public interface BarRightListener {
    void setBarRightButton(String titleBut);

    void setBarSecondRightButton(String titleBut);
}
