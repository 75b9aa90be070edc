/*
 * Single callback that receives one string key paired with a string value.
 */
package com.solvelio.callback;

/**
 * key-value回调
 */
public interface KeyValueCallback {

    void onPair(String key, String value);
}
