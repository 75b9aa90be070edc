package com.calroria;

import android.app.Application;

/**
 * Holds the Application for the chat code and starts tracking whether the app is in the foreground.
 */
public class AppContextHolder {
  private static Application application;

  public static void init(Application app) {
    application = app;
    AppState.track(app);
  }
}
