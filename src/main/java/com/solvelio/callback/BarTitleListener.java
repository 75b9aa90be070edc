/*
 * One setter that receives the navigation bar title text.
 */
package com.solvelio.callback;

/**
 * 导航条标题设置监听
 */
public interface BarTitleListener {
    void setBarTitle(String title);
}
