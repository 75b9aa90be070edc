/*
 * Callback pair that reports an outcome as either a success message or a failure message.
 */
package com.solvelio.callback;

public interface ResultListener {

    void onSuccess(String msg);

    void onFailure(String msg);
}
