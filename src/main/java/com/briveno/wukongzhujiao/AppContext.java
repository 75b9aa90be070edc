/*
 * Application subclass that sets up app-wide services at launch: multidex, the logger's debug
 * flag, the crash handler, a notification channel, Aliyun push and short-video HTTP, the OkGo
 * client, and the intent built when a chat notification is tapped. onCreate stores this object in
 * context before createNotificationChannel reads that field, so the order of those steps matters.
 */
package com.briveno.wukongzhujiao;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Build;
import android.support.multidex.MultiDex;

import com.alibaba.alicloud.AliCloud;
import com.aliyun.vod.common.httpfinal.QupaiHttpFinal;
import com.calroria.model.IMMessage;
import com.calroria.ui.UiContextProvider;
import com.calroria.util.MessageNotifier;
import com.emailcrash.CrashHandler;
import com.logutil.AppLogger;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.cookie.CookieJarImpl;
import com.lzy.okgo.model.HttpHeaders;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

public class AppContext extends com.calroria.ImUiApplication {
    /**
     * Set in onCreate; createNotificationChannel reads it, so that method must not run before
     * onCreate.
     */
    private Context  context;
    public void initOkGo(){
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Cookies for OkGo requests go through CookieJarImpl backed by b_2, which is built with
        // this application.
        builder.cookieJar(new CookieJarImpl(new com.lzy.okgo.cookie.a.b_2(this)));
        HttpHeaders headers=new HttpHeaders();
        headers.put("Accept", "application/json");
        headers.put("Accept-Language", "zh-CN");
        headers.put("Referer", "http://app.example");

        com.lzy.okgo.e.a_2.a();
        // Every OkGo request then uses a retry count of 3 and carries the JSON Accept, zh-CN
        // language and Referer headers.
        OkGo.getInstance()
                .init(this)
                .setOkHttpClient(builder.build())
                .setRetryCount(3)
                .addCommonHeaders(headers);
    }

    @TargetApi(Build.VERSION_CODES.O)
    public void createNotificationChannel(String channelId, String channelName, int importance) {
        // Notification channels exist only from API 26; on older versions this method only logs.
        if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(
                            Context.NOTIFICATION_SERVICE);
            if(notificationManager!=null){
                // Android treats creating an existing channel id as an update of its name and
                // description only, so repeating this on every launch keeps the user's channel
                // settings.
                notificationManager.createNotificationChannel(channel);
            }
            AppLogger.log("AppContext", "Android创建通知渠道");

        } else {
            AppLogger.log("AppContext", "Android版本低于26，无需创建通知渠道");

        }
    }
    /**
     * True when the installed package is marked debuggable; the result sets AppLogger.debug.
     */
    public boolean isDebuggable(Context ctx)
    {
        boolean debuggable = false;
        try
        {
            debuggable = (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }catch(Exception e)
        {/*debuggable variable will remain false*/}
        return debuggable;
    }
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install must run here, before onCreate, so that classes in secondary dex files
        // can load on pre-Lollipop devices.
        MultiDex.install(this);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before createNotificationChannel, which uses this field.
        context=this;
        AppLogger.debug = isDebuggable(this);
        AppLogger.log("商家版程序启动","商家版程序启动");
        CrashHandler.getInstance().init(this);
        createNotificationChannel("1","推送",NotificationManager.IMPORTANCE_DEFAULT);
        //阿里云推送
        AliCloud.getInstance().initCloudChannel(this);
        //阿里云短视频
        QupaiHttpFinal.getInstance().initOkHttpFinal();
        initOkGo();
        // a tap on a chat notification goes through HandleNotifyClickActivity, which keeps the chat for the page
        UiContextProvider.getInstance().getManager().setIntentFactory(new MessageNotifier.ChatIntentFactory() {
            @Override
            public Intent createIntent(IMMessage message) {
                // For a group chat the target is the group, which is the message's recipient; for
                // a single chat the target is the sender.
                boolean group = message.getChatType() == IMMessage.IMChatType.GroupChat;
                // JSONObject.quote adds the quotes and escapes the id. A single-chat message from
                // u1 gives {"userId":"u1","chatType":1}.
                String data = "{\"userId\":" + JSONObject.quote(group ? message.getTo() : message.getFrom())
                        + ",\"chatType\":" + (group ? 2 : 1) + "}";
                // The reading side must use exactly this key string, NOTIFY_CLICK_DATA_KEY_STRIN.
                return new Intent(AppContext.this, HandleNotifyClickActivity.class)
                        .putExtra("NOTIFY_CLICK_DATA_KEY_STRIN", data);
            }
        });
    }
}
