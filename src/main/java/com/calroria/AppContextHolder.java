/*
 * init() must run once at startup, because it replaces AppState's tracker with one registered on
 * the Application.
 */
package com.calroria;

import android.app.Application;

/**
 * Holds the Application for the chat code and starts tracking whether the app is in the foreground.
 */
public class AppContextHolder {
  public static void init(Application app) {
    AppState.track(app);
  }
}
