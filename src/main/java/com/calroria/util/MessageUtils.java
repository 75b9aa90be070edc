/*
 * Static helpers the chat screens use for notification checks, connectivity, conversation type and
 * the one-line summary of a message.
 */
package com.calroria.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calroria.model.IMConversation;
import com.calroria.model.IMMessage;

/**
 * Small message and network helpers of the chat code.
 */
public class MessageUtils {

    /** A message that carries the attribute "em_ignore_notification" = true plays no sound or vibration. */
    public static boolean isSilentMessage(IMMessage message) {
        // A missing attribute counts as false, so ordinary messages do notify.
        return message.getBooleanAttribute("em_ignore_notification", false);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network both give false; only a connected
        // active network gives true.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The intent extra chatType: 1 one-to-one, 2 group, 3 chat room. */
    public static IMConversation.IMConversationType getConversationType(int chatType) {
        // Any value other than 2 or 3, 1 included, falls through to one-to-one chat.
        if (chatType == 2) {
            return IMConversation.IMConversationType.GroupChat;
        } else if (chatType == 3) {
            return IMConversation.IMConversationType.ChatRoom;
        }
        return IMConversation.IMConversationType.Chat;
    }

    /** A line that stands for the message in lists: the text, or the kind of message in brackets. */
    public static String getMessageDigest(IMMessage message, Context context) {
        switch (message.getType()) {
            case TXT:
                // Only text messages return their content; the chat rows add emoji images or the
                // voice length on top of the digest.
                return message.getBody().getTextBody().getMessage();
            case IMAGE:
                return "[图片]";
            case VOICE:
                return "[语音]";
            case VIDEO:
                return "[视频]";
            case LOCATION:
                return "[位置]";
            case FILE:
                return "[文件]";
            default:
                // Other types give an empty line rather than null, so callers always get text.
                return "";
        }
    }
}
