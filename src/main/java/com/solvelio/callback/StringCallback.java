/*
 * Single callback that delivers one string result to the caller.
 */
package com.solvelio.callback;

/**
 * 通用回调接口
 */
public interface StringCallback {

    void onResult(String result);
}
