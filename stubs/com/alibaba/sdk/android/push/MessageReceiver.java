package com.alibaba.sdk.android.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.alibaba.sdk.android.push.notification.CPushMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for the Aliyun push SDK's receiver (not the real SDK). com.alibaba.alicloud.AliCloud broadcasts each push
 * from the stand-in push service with ACTION_RECEIVE; this receiver hands it to onNotification and shows it as a
 * notification, whose opening comes back as ACTION_OPENED (onNotificationOpened) and whose removal as
 * ACTION_REMOVED (onNotificationRemoved). Extras: title, summary, extraMap (a JSON object of strings), messageId,
 * channel (the notification channel).
 */
public abstract class MessageReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVE = "com.alibaba.sdk.android.push.RECEIVE";
    public static final String ACTION_OPENED = "com.alibaba.push2.action.NOTIFICATION_OPENED";
    public static final String ACTION_REMOVED = "com.alibaba.push2.action.NOTIFICATION_REMOVED";

    /**
     * onReceive never calls this, while the SDK hands each pass-through message to it.
     */
    public abstract void onMessage(Context context, CPushMessage message);

    public abstract void onNotification(Context context, String title, String summary, Map<String, String> extraMap);

    public abstract void onNotificationOpened(Context context, String title, String summary, String extraMap);

    protected void onNotificationClickedWithNoAction(Context context, String title, String summary, String extraMap) {
    }

    protected void onNotificationRemoved(Context context, String messageId) {
    }

    protected void onNotificationReceivedInApp(Context context, String title, String summary,
            Map<String, String> extraMap, int openType, String openActivity, String openUrl) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String title = intent.getStringExtra("title");
        String summary = intent.getStringExtra("summary");
        String extra = intent.getStringExtra("extraMap");
        String messageId = intent.getStringExtra("messageId");
        if (ACTION_OPENED.equals(intent.getAction())) {
            onNotificationOpened(context, title, summary, extra);
        } else if (ACTION_REMOVED.equals(intent.getAction())) {
            onNotificationRemoved(context, messageId);
        } else if (ACTION_RECEIVE.equals(intent.getAction())) {
            onNotification(context, title, summary, toMap(extra));
            show(context, intent, messageId == null ? 0 : messageId.hashCode());
        }
    }

    private void show(Context context, Intent received, int id) {
        String channel = received.getStringExtra("channel");
        int icon = context.getApplicationInfo().icon;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel == null ? "1" : channel)
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat)
                .setContentTitle(received.getStringExtra("title"))
                .setContentText(received.getStringExtra("summary"))
                .setAutoCancel(true)
                .setContentIntent(relay(context, received, ACTION_OPENED, id))
                .setDeleteIntent(relay(context, received, ACTION_REMOVED, id));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, builder.build());
    }

    private PendingIntent relay(Context context, Intent received, String action, int id) {
        Intent intent = new Intent(received).setAction(action).setClass(context, getClass());
        return PendingIntent.getBroadcast(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static Map<String, String> toMap(String json) {
        if (json == null) {
            return null;
        }
        Map<String, String> map = new HashMap<String, String>();
        try {
            JSONObject object = new JSONObject(json);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, object.getString(key));
            }
        } catch (JSONException e) {
            return null;
        }
        return map;
    }
}
