/*
 * Singleton whose init enables auto-login in fresh EMOptions, initialises the shared EMClient with
 * them, then calls the callback straight away on the same thread.
 */
package com.sdk;

import android.content.Context;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMOptions;

/**
 * Sets the chat SDK up once per process, taking up a session kept from an earlier run, then tells
 * the caller.
 */
public class SdkInitializer {
  private static SdkInitializer instance;

  public interface InitCallback {
    void onInitialized();
  }

  public static synchronized SdkInitializer getInstance() {
    if (instance == null) {
      instance = new SdkInitializer();
    }
    return instance;
  }

  public void init(Context context, InitCallback callback) {
    EMOptions options = new EMOptions();
    // Auto-login lets the client resume the last logged-in account when it initialises.
    options.setAutoLogin(true);
    EMClient.getInstance().init(context, options);
    callback.onInitialized();
  }
}
