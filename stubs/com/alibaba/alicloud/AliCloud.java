/*
 * Reaches its push service over plain HTTP through OkHttp, whereas the Aliyun push SDK registers
 * its own device id and delivers pushes through its own channel. Here the device id is a random
 * UUID kept in the alicloud_push preferences, and binding posts it with the account. Incoming
 * pushes come from a long poll, which each initCloudChannel call restarts, and each one is
 * rebroadcast to the app's own MessageReceiver.
 */
package com.alibaba.alicloud;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.MessageReceiver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for the app's Aliyun push wrapper (not the real SDK): a client of the stand-in push service
 * (stubs/server/svc_push.py, host push.example). The device has an id kept in its preferences; bindAccount and
 * unbindAccount tie an account to it on the service, and a poll (from initCloudChannel on) fetches the pushes sent
 * to that account and broadcasts each with MessageReceiver.ACTION_RECEIVE to the app's own receiver.
 * Callbacks run on the main thread.
 */
public class AliCloud {
    static final String SERVICE = "http://push.example";
    private static final AliCloud instance = new AliCloud();

    private final OkHttpClient http = new OkHttpClient.Builder().readTimeout(40, TimeUnit.SECONDS).build();
    private final Handler main = new Handler(Looper.getMainLooper());
    private Context context;
    private volatile int poller;

    public static AliCloud getInstance() {
        return instance;
    }

    /** Starts fetching this device's pushes; a later call replaces the earlier poll. */
    public void initCloudChannel(Context context) {
        this.context = context.getApplicationContext();
        final int me = ++poller;
        final String device = deviceId();
        new Thread("push-poll") {
            @Override
            public void run() {
                long after = 0;
                while (me == poller) {
                    try {
                        JSONArray messages = new JSONObject(call(new Request.Builder().url(SERVICE
                                + "/pull?wait=20&deviceId=" + device + "&after=" + after).build())).getJSONArray("messages");
                        for (int i = 0; i < messages.length() && me == poller; i++) {
                            JSONObject m = messages.getJSONObject(i);
                            after = m.getLong("id");
                            AliCloud.this.context.sendBroadcast(new Intent(MessageReceiver.ACTION_RECEIVE)
                                    .setPackage(AliCloud.this.context.getPackageName())
                                    .putExtra("messageId", String.valueOf(after))
                                    .putExtra("title", m.optString("title"))
                                    .putExtra("summary", m.optString("summary"))
                                    .putExtra("extraMap", m.getJSONObject("extras").toString())
                                    .putExtra("channel", m.optString("channel", "1")));
                        }
                    } catch (Exception e) {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException stop) {
                            return;
                        }
                    }
                }
            }
        }.start();
    }

    /** The account bound to this device, "" when none. */
    public String getAccount() {
        return context == null ? "" : prefs().getString("account", "");
    }

    public void bindAccount(Context context, final String account, final CommonCallback callback) {
        use(context);
        send("/bind", new FormBody.Builder().add("deviceId", deviceId()).add("account", account).build(),
                account, callback);
    }

    public void unbindAccount(Context context, CommonCallback callback) {
        use(context);
        send("/unbind", new FormBody.Builder().add("deviceId", deviceId()).build(), "", callback);
    }

    private void use(Context context) {
        if (this.context == null) {
            this.context = context.getApplicationContext();
        }
    }

    private void send(final String path, final FormBody form, final String account, final CommonCallback callback) {
        new Thread("push-" + path.substring(1)) {
            @Override
            public void run() {
                String body;
                try {
                    body = call(new Request.Builder().url(SERVICE + path).post(form).build());
                    prefs().edit().putString("account", account).apply();
                } catch (final IOException e) {
                    answer(callback, null, e.getMessage());
                    return;
                }
                answer(callback, body, null);
            }
        }.start();
    }

    private void answer(final CommonCallback callback, final String body, final String error) {
        if (callback == null) {
            return;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    callback.onSuccess(body);
                } else {
                    callback.onFailed("-1", error);
                }
            }
        });
    }

    private String call(Request request) throws IOException {
        Response response = http.newCall(request).execute();
        try {
            String body = response.body().string();
            if (!response.isSuccessful()) {
                throw new IOException(response.code() + " " + body);
            }
            return body;
        } finally {
            response.close();
        }
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("alicloud_push", Context.MODE_PRIVATE);
    }

    private String deviceId() {
        String id = prefs().getString("deviceId", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs().edit().putString("deviceId", id).apply();
        }
        return id;
    }
}
