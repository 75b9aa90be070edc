/*
 * Popup activity for the push SDK's auxiliary channel, opened when a notification sent through
 * that channel is tapped. onCreate may start AppStartActivity and then finishes itself.
 * onSysNoticeOpened saves the message in the same shape as MyMessageReceiver, sets its closed flag
 * to 1 and broadcasts "ali_push_received", all on a background thread.
 */
package com.briveno.wukongzhujiao.message;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.alicloud.AliCloud;
import com.alibaba.sdk.android.push.AndroidPopupActivity;
import com.briveno.wukongzhujiao.AppStartActivity;
import com.briveno.wukongzhujiao.store.MessageDbHelper;
import com.hyphenate.util.EasyUtils;
import com.logutil.LogConfigurator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ThirdPushPopupActivity extends AndroidPopupActivity {

    final String tag = "ThirdPushPopupActivity";
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(tag, "OnCreate 小米辅助弹窗通道打开, title:---------------OnCreate");
        // AppStartActivity is started only when EasyUtils.isSingleActivity reports true; in every
        // case this activity finishes and shows no screen of its own.
        if(EasyUtils.isSingleActivity(this)){
            startActivity(new Intent(this, AppStartActivity.class));
        }
        ThirdPushPopupActivity.this.finish();
    }

    @Override
    protected void onSysNoticeOpened(String title, String content, Map<String, String> extraMap) {
        /*参数说明
        title :标题
        content:内容
        extraMap:自定义内容
        处理收到点击辅助弹窗通道内容
        */
        Log.e(tag, "Receive 小米辅助弹窗通道打开, title: " + title + ", content: " + content + ", extraMap: " + extraMap);
        // Database writes and the broadcast run off the main thread, and the thread holds a
        // reference to this activity, which is already finishing.
        new Thread(){
            @Override
            public void run() {

                if (extraMap != null) {

                    String type = extraMap.get("type");

                    JSONObject jsonObject = new JSONObject();

                    try {
                        jsonObject.put("title",title);
                        jsonObject.put("body",content);

                        JSONObject jsonObjectExtend = new JSONObject();

                        for(Map.Entry<String,String> entry : extraMap.entrySet()){
                            jsonObjectExtend.put(entry.getKey(),entry.getValue());
                        }

                        //保存时间
                        jsonObjectExtend.put("date",dateFormat.format(new Date()));

                        jsonObject.put("extend",jsonObjectExtend);

                        // Order matters: saveMessage writes inClosed 0, so setClosedState must
                        // come after it for the row to end with 1.
                        MessageDbHelper.getInstance(ThirdPushPopupActivity.this).saveMessage(jsonObject.toString(),AliCloud.getInstance().getAccount(),type);
                        MessageDbHelper.getInstance(ThirdPushPopupActivity.this).setClosedState(AliCloud.getInstance().getAccount(), type, 1);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The broadcast is sent even when there is no extra map and nothing was saved.
                Intent intent = new Intent();
                intent.setAction("com.solvelio.HybridCore.HybWebView.BROAD_CAST_ACTION");
                intent.putExtra("packageName", LogConfigurator.getPackageName(ThirdPushPopupActivity.this));
                intent.putExtra("key", "ali_push_received");
                intent.putExtra("value", "");
                sendBroadcast(intent);

            }
        }.start();

    }
}
