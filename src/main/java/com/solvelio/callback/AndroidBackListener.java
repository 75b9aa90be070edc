/*
 * One-method interface whose boolean turns the behaviour on or off.
 */
package com.solvelio.callback;

/**
 * js 是否拦截安卓返回键
 */
public interface AndroidBackListener {
    void setJsBackPressEnabled(boolean b);
}
