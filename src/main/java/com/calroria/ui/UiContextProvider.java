package com.calroria.ui;

import android.content.Context;

import com.calroria.model.IMGroupInfo;
import com.calroria.model.IMMessage;

import java.util.Map;

/**
 * Holds what the chat screens and helpers share: the app context, the public-group search that the
 * application registers, the type search, and the notification settings.
 */
public class UiContextProvider {
  private static UiContextProvider instance;
  private Context context;
  private GroupSearchListener groupSearchListener;
  private TypeSearchProvider typeSearchProvider;
  private SettingsProvider settingsProvider = new SettingsProvider() {
    @Override public boolean isVibrateEnabled(IMMessage message) {
      return true;
    }

    @Override public boolean isSoundEnabled(IMMessage message) {
      return true;
    }
  };

  public static synchronized UiContextProvider getInstance() {
    if (instance == null) {
      instance = new UiContextProvider();
    }
    return instance;
  }

  public void init(Context context) {
    this.context = context.getApplicationContext();
  }

  public Context getContext() {
    return context;
  }

  public void setGroupSearchListener(GroupSearchListener listener) {
    this.groupSearchListener = listener;
  }

  /** The group search registered with setGroupSearchListener, or null. */
  public GroupSearchListener getSearchProvider() {
    return groupSearchListener;
  }

  /** Null until a type search is registered. */
  public TypeSearchProvider getTypeSearchProvider() {
    return typeSearchProvider;
  }

  public SettingsProvider getSettingsProvider() {
    return settingsProvider;
  }

  public interface GroupSearchListener {
    void onSearch(String keyword, SearchResultCallback callback);
  }

  /** Receives the matching groups keyed by group id. */
  public interface SearchResultCallback {
    void onResult(Map<String, IMGroupInfo> groups);
  }

  public interface TypeSearchProvider {
    void searchWithType(String keyword, String type, TypeSearchCallback callback, int offset);
  }

  public interface TypeSearchCallback {
  }

  public interface SettingsProvider {
    boolean isVibrateEnabled(IMMessage message);

    boolean isSoundEnabled(IMMessage message);
  }
}
