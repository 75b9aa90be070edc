package com.briveno.wukongzhujiao.input;

/**
 * Contract for an input widget: set its text, its hint, and whether it accepts input.
 */
public interface InputView {

    void setValue(String text);

    void setHint(String text);

    void setEnabled(boolean enabled);

    /** Focuses the field and shows the keyboard, or hides it. */
    void setInputActive(boolean active);

}
