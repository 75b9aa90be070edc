/*
 * Adapts the SDK's untyped value callback for chat rooms: the success value is cast to EMChatRoom,
 * wrapped in IMChatRoom and passed to the subclass's onChatRoom.
 */
package com.calroria.callback;

import com.hyphenate.EMValueCallBack;
import com.hyphenate.chat.EMChatRoom;
import com.calroria.model.IMChatRoom;

abstract public class ChatRoomCallback implements EMValueCallBack {
  abstract public void onChatRoom(IMChatRoom imChatRoom);

  @Override public void onSuccess(Object value) {
    onChatRoom((EMChatRoom) value);
  }

  public void onChatRoom(EMChatRoom imChatRoom) {
    onChatRoom(new IMChatRoom(imChatRoom));
  }
}
