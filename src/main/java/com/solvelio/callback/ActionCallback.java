/*
 * Single no-argument callback that runs when an action finishes.
 */
package com.solvelio.callback;

public interface ActionCallback {

    /**
     * 完成
     */
    void onDone();
}
