package com.calroria.model;

import com.hyphenate.chat.EMGroupOptions;

/**
 * The app's name for the SDK's options of a new group.
 */
public class IMGroupOptions extends EMGroupOptions {
}
