/*
 * Adapts the SDK's EMMessageListener to callbacks that take IMMessage. Each SDK event wraps its
 * EMMessage objects in IMMessage and forwards them to the matching abstract method. Subclasses
 * only implement the IMMessage versions.
 */
package com.calroria.callback;

import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMMessage;
import com.calroria.model.IMMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the SDK's message events with each message wrapped in an IMMessage.
 */
public abstract class MessageListener implements EMMessageListener {
  public abstract void onMessagesReceived(List<IMMessage> messages);

  public abstract void onCmdMessage(IMMessage message, Object cmd);

  public abstract void onMessagesRead(List<IMMessage> messages);

  public abstract void onMessagesDelivered(List<IMMessage> messages);

  public abstract void onMessagesChanged(List<IMMessage> messages);

  /**
   * Builds a new list with one IMMessage per EMMessage, in the same order; an empty input gives an
   * empty list.
   */
  private static List<IMMessage> wrap(List<EMMessage> messages) {
    List<IMMessage> list = new ArrayList<>();
    for (EMMessage message : messages) {
      list.add(new IMMessage(message));
    }
    return list;
  }

  @Override public void onMessageReceived(List<EMMessage> messages) {
    onMessagesReceived(wrap(messages));
  }

  /**
   * Command messages are forwarded one by one, each with its raw SDK body passed as the cmd
   * object.
   */
  @Override public void onCmdMessageReceived(List<EMMessage> messages) {
    for (EMMessage message : messages) {
      onCmdMessage(new IMMessage(message), message.getBody());
    }
  }

  @Override public void onMessageRead(List<EMMessage> messages) {
    onMessagesRead(wrap(messages));
  }

  @Override public void onMessageDelivered(List<EMMessage> messages) {
    onMessagesDelivered(wrap(messages));
  }

  /**
   * The single changed message is wrapped in a one-element list. The change object is not passed
   * on.
   */
  @Override public void onMessageChanged(EMMessage message, Object change) {
    List<EMMessage> list = new ArrayList<>();
    list.add(message);
    onMessagesChanged(wrap(list));
  }
}
