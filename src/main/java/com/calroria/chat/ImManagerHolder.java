/*
 * Lazily creates one shared HyphenateManager; synchronization keeps concurrent first calls from
 * creating two.
 */
package com.calroria.chat;

public class ImManagerHolder {
  private static ImManager imManager;

  synchronized public static ImManager getInstance() {
    if (imManager == null) {
      imManager = new HyphenateManager();
    }
    return imManager;
  }
}
