package com.calroria.callback;

import com.hyphenate.EMContactListener;

/**
 * The app's name for the SDK's listener of friend invitations and contact changes.
 */
public interface ContactListener extends EMContactListener {
}
