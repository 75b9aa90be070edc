package com.calroria.callback;

import com.hyphenate.EMGroupChangeListener;

/**
 * The app's name for the SDK's listener of group applications and group changes.
 */
public interface GroupChangeListener extends EMGroupChangeListener {
}
