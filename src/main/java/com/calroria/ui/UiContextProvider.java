/*
 * Process-wide holder for the chat UI. getInstance creates the single instance lazily; init stores
 * the application context and subscribes to incoming messages, handing each one to the
 * MessageNotifier that getManager builds on first use from that context. Screens read back the
 * registered group search, the type search and the settings provider, whose default answers true
 * for both vibration and sound on every message. init must run before the first getManager call,
 * because the notifier is built from context.
 */
package com.calroria.ui;

import android.content.Context;

import com.calroria.callback.MessageListener;
import com.calroria.chat.ImManagerHolder;
import com.calroria.model.IMGroupInfo;
import com.calroria.model.IMMessage;
import com.calroria.model.UserInfo;
import com.calroria.util.MessageNotifier;

import java.util.List;
import java.util.Map;

/**
 * Holds what the chat screens and helpers share: the app context, the public-group search that the
 * application registers, the type search, and the notification settings.
 */
public class UiContextProvider {
  /**
   * Created by getInstance and never replaced afterwards.
   */
  private static UiContextProvider instance;
  private Context context;
  private GroupSearchListener groupSearchListener;
  private TypeSearchProvider typeSearchProvider;
  private MessageNotifier notifier;
  /**
   * With this default, isVibrateEnabled and isSoundEnabled return true for every message, since
   * the argument is never read.
   */
  private SettingsProvider settingsProvider = new SettingsProvider() {
    @Override public boolean isVibrateEnabled(IMMessage message) {
      return true;
    }

    @Override public boolean isSoundEnabled(IMMessage message) {
      return true;
    }
  };

  /**
   * synchronized so two threads calling it at once cannot each create an instance.
   */
  public static synchronized UiContextProvider getInstance() {
    if (instance == null) {
      instance = new UiContextProvider();
    }
    return instance;
  }

  /**
   * Each call registers one more listener, so calling init twice would hand every new message to
   * the notifier twice.
   */
  public void init(Context context) {
    // Keeping the application context rather than the caller's means the singleton never holds on
    // to an activity.
    this.context = context.getApplicationContext();
    // New messages are handed to the notifier, which shows them while the app is in the background.
    ImManagerHolder.getInstance().addMessageListener(new MessageListener() {
      @Override public void onMessagesReceived(List<IMMessage> messages) {
        for (IMMessage message : messages) {
          // Goes through getManager so the notifier exists even if nothing asked for it before the
          // first message.
          getManager().notifyMessage(message);
        }
      }

      @Override public void onCmdMessage(IMMessage message, Object cmd) {
      }

      @Override public void onMessagesRead(List<IMMessage> messages) {
      }

      @Override public void onMessagesDelivered(List<IMMessage> messages) {
      }

      @Override public void onMessagesChanged(List<IMMessage> messages) {
      }
    });
  }

  public Context getContext() {
    return context;
  }

  /** The notifier of new chat messages, made on first use. */
  public synchronized MessageNotifier getManager() {
    if (notifier == null) {
      notifier = new MessageNotifier(context);
    }
    return notifier;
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

  /** Receives a page of users found and the token of the next page, null after the last page. */
  public abstract static class ResultCallback {
    public void onResult(List<UserInfo> users, String nextPageToken) {
    }
  }

  public interface SettingsProvider {
    boolean isVibrateEnabled(IMMessage message);

    boolean isSoundEnabled(IMMessage message);
  }
}
