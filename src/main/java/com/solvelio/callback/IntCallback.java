/*
 * Single callback that receives one integer count.
 */
package com.solvelio.callback;

public interface IntCallback {

    /**
     * params类型为Int
     */
    void onCount(int count);
}
