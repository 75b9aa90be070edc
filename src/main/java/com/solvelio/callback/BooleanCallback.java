/*
 * Single callback that receives one boolean check result.
 */
package com.solvelio.callback;

public interface BooleanCallback {

    /**
     * params类型为Boolean
     */
    void onChecked(boolean check);
}
