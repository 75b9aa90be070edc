/*
 * A single-method callback, so each row can hold its own action object.
 */
package com.calroria.callback;

/** What a tap on a contact row does. */
public interface ActionListener {
    void onAction();
}
