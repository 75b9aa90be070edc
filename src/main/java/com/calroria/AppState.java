/*
 * Counts the activities that are currently started. onActivityStarted adds one and
 * onActivityStopped subtracts one, so the count returns to zero when the last visible activity
 * stops. track() installs the counter as the shared instance and registers it with the
 * Application. getInstance() returns that instance, so track() must run first for isForeground()
 * to mean anything.
 */
package com.calroria;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's started activities: the app is in the foreground while one is started.
 */
public class AppState implements Application.ActivityLifecycleCallbacks {
  /**
   * Replaced on every call to track(); getInstance() creates one only while none exists.
   */
  private static AppState instance;
  private int started;

  /**
   * If track() never ran, this builds a counter that is not registered, so it stays at 0 and
   * always reports background.
   */
  public static synchronized AppState getInstance() {
    if (instance == null) {
      instance = new AppState();
    }
    return instance;
  }

  /** Starts counting the activities of a newly started app (none started yet). */
  public static synchronized void track(Application app) {
    // A fresh counter starts at 0. Activities that were already started before this call are not
    // counted until they start again.
    instance = new AppState();
    app.registerActivityLifecycleCallbacks(instance);
  }

  public boolean isForeground() {
    // Example: A starts (1), B starts (2), A stops (1), so the app is still in the foreground;
    // when B stops the count is 0.
    return started > 0;
  }

  @Override public void onActivityStarted(Activity activity) {
    started++;
  }

  @Override public void onActivityStopped(Activity activity) {
    // Android pairs each stop with an earlier start, so the count never drops below 0 while
    // registration happens before any activity starts.
    started--;
  }

  @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
  }

  @Override public void onActivityResumed(Activity activity) {
  }

  @Override public void onActivityPaused(Activity activity) {
  }

  @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
  }

  @Override public void onActivityDestroyed(Activity activity) {
  }
}
