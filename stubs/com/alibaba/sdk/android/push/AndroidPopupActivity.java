package com.alibaba.sdk.android.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;

/**
 * Stand-in for the Aliyun push SDK's vendor-channel popup (not the real SDK): the activity that a phone maker's
 * push channel opens when its notification is tapped. It hands the extras title, summary and extraMap (a JSON object
 * of strings) to onSysNoticeOpened.
 */
public abstract class AndroidPopupActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent.hasExtra("title") || intent.hasExtra("extraMap")) {
            onSysNoticeOpened(intent.getStringExtra("title"), intent.getStringExtra("summary"),
                    MessageReceiver.toMap(intent.getStringExtra("extraMap")));
        }
    }

    protected abstract void onSysNoticeOpened(String title, String content, Map<String, String> extraMap);
}
