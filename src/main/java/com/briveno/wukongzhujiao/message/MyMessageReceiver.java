/*
 * Handles notification callbacks from the Alibaba Cloud push SDK. When a notification arrives, it
 * builds a JSON message from the title, summary and extra map, saves it per account and "type"
 * through MessageDbHelper, and broadcasts an "ali_push_received" event. When the user opens a
 * notification, it sets the closed flag to 1 for that account and type and clears the app's
 * notifications. The other callbacks only log or do nothing.
 */
package com.briveno.wukongzhujiao.message;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.alibaba.alicloud.AliCloud;
import com.alibaba.sdk.android.push.MessageReceiver;
import com.alibaba.sdk.android.push.notification.CPushMessage;
import com.briveno.wukongzhujiao.store.MessageDbHelper;
import com.logutil.LogConfigurator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyMessageReceiver extends MessageReceiver {

    /**
     * Produces minute-precision local time stamps that are stored as extend.date.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    @Override
    public void onMessage(Context context, CPushMessage cPushMessage) {

    }

    @Override
    public void onNotification(Context context, String title, String summary, Map<String, String> extraMap) {
        Log.e("onNotification-Receiver", title + summary);

        // With no extra map nothing is saved, but the broadcast below is still sent.
        if (extraMap != null) {

            // This is null when the map has no "type" key; rows are keyed by account plus this
            // value, and queryMessages later parses it as an integer.
            String type = extraMap.get("type");

            // Stored shape: {"title", "body", "extend": every extra pair plus "date"}; an extra
            // named "date" is overwritten by the time stamp.
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("title",title);
                jsonObject.put("body",summary);

                JSONObject jsonObjectExtend = new JSONObject();

                for(Map.Entry<String,String> entry : extraMap.entrySet()){
                    jsonObjectExtend.put(entry.getKey(),entry.getValue());
                }

                //保存时间
                jsonObjectExtend.put("date",dateFormat.format(new Date()));

                jsonObject.put("extend",jsonObjectExtend);

                // saveMessage keeps one row per account and type, replaces its content and raises
                // its counter; it saves nothing when the account is empty.
                MessageDbHelper.getInstance(context).saveMessage(jsonObject.toString(), AliCloud.getInstance().getAccount(),type);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // The intent carries no message data, only this key and an empty value plus the package
        // name, so a receiver must reload from the database.
        Intent intent = new Intent();
        intent.setAction("com.solvelio.HybridCore.HybWebView.BROAD_CAST_ACTION");
        intent.putExtra("packageName", LogConfigurator.getPackageName(context));
        intent.putExtra("key", "ali_push_received");
        intent.putExtra("value", "");
        context.sendBroadcast(intent);

        Log.e("MyMessageReceiver", "Receive notification, title: " + title + ", summary: " + summary + ", extraMap: " + extraMap);
    }

    @Override
    protected void onNotificationClickedWithNoAction(Context context, String s, String s1, String s2) {
    }

    @Override
    public void onNotificationOpened(Context context, String title, String summary, String extra) {
        Log.e("MyMessageReceiver", "点击打开推送通知栏, title: " + title + ", summary: " + summary + ", extraMap:" + extra);

        SharedPreferences sp = context.getSharedPreferences("TabMainActivity_Exit", Context.MODE_PRIVATE);

        sp.getBoolean("exit",false);

        try {
            // extra is expected to be a JSON string; if it fails to parse, the state update is
            // skipped but notifications are still cleared below.
            JSONObject jsonObject = new JSONObject(extra);

            String type = jsonObject.optString("type");

            // Flag 1 stays until clearClosedState or the next saveMessage for this type writes 0.
            MessageDbHelper.getInstance(context).setClosedState(AliCloud.getInstance().getAccount(), type, 1);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // cancelAll removes every notification this app has posted, not only the opened one.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if(manager != null)
            manager.cancelAll();

    }

    @Override
    protected void onNotificationRemoved(Context context, String s) {
    }

    @Override
    protected void onNotificationReceivedInApp(Context context, String title, String summary, Map<String, String> extraMap, int openType, String openActivity, String openUrl) {

        Log.e("ReceivedInApp--Receiver", "onNotificationReceivedInApp, title: " + title + ", summary: " + summary + ", extraMap:" + extraMap + ", openType:"
                + openType + ", openActivity:" + openActivity + ", openUrl:" + openUrl);
    }
}
