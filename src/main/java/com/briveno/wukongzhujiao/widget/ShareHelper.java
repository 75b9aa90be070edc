/*
 * Builds, at construction, a full-width dialog anchored to the bottom, and on a tap sends a
 * webpage message through the WeChat OpenSDK. Both share buttons follow the same path: check that
 * WeChat is installed, fill a WXMediaMessage from the stored title, description and url, attach a
 * 150 by 150 thumbnail, send, and dismiss. Only the target scene and the choice of description
 * differ. Without an imageUrl the launcher icon is used at once; with one, sending happens inside
 * the callback handed to a_2. After the switch a broadcast reports the click, except when WeChat
 * is missing.
 */
package com.briveno.wukongzhujiao.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.briveno.wukongzhujiao.R;
import com.briveno.wukongzhujiao.image.BitmapUtils;
import com.logutil.LogConfigurator;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import net.tsz.afinal.a_2;

/**
 * Bottom sheet offering a WeChat share to a chat or to the timeline, plus cancel. Call show to
 * display it.
 */
public class ShareHelper implements View.OnClickListener {
    private Context context;
    /**
     * customDescription, when non-empty, replaces description only for timeline shares.
     */
    private String title, description, imageUrl, url, customDescription;
    private Dialog dialog;

    public ShareHelper(Context context, String title, String description, String imageUrl, String url, String customDescription) {
        this.context = context;
        this.title = title;
        this.description = description;
        this.imageUrl = imageUrl;
        this.url = url;
        this.customDescription = customDescription;
        dialog = new Dialog(context, R.style.select_dlg_style);
        dialog.setContentView(R.layout.dlg_share_view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.findViewById(R.id.btnWX).setOnClickListener(this);
        dialog.findViewById(R.id.btnPYQ).setOnClickListener(this);
        dialog.findViewById(R.id.btnCancel).setOnClickListener(this);
        Window win = dialog.getWindow();
        WindowManager.LayoutParams wl = win.getAttributes();
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Only the width is set, to the full display width in pixels; the height is left as the
        // window already has it.
        wl.width = displayMetrics.widthPixels;
        win.setAttributes(wl);
        win.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        win.setWindowAnimations(R.style.select_dlg_anim);

    }

    public void show() {
        dialog.show();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnWX: {
                // A new API object is created and registered on every tap.
                final IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
                api.registerApp("YOUR_WECHAT_APP_ID");
                // Returning here also skips the broadcast at the end of onClick.
                if (!api.isWXAppInstalled()) {
                    Toast.makeText(context, "未安装微信", Toast.LENGTH_SHORT).show();
                    return;
                }
                WXWebpageObject webpage = new WXWebpageObject();

                webpage.webpageUrl = url;
                final WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = title;
                msg.description = description;
                // With a null or empty imageUrl, the thumbnail comes from the launcher icon and
                // the request is sent right here. The break then leads to the broadcast.
                if (imageUrl == null || TextUtils.isEmpty(imageUrl)) {
                    Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
                    Bitmap scaledThumb = Bitmap.createScaledBitmap(thumb, 150, 150, true);
                    msg.thumbData = BitmapUtils.compressToPng(scaledThumb, true);
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    // The transaction id is the current time in milliseconds, as a decimal string.
                    req.transaction = String.valueOf(System.currentTimeMillis());
                    req.message = msg;
                    req.scene = SendMessageToWX.Req.WXSceneSession;
                    api.sendReq(req);
                    dialog.dismiss();
                    break;
                }
                // With an imageUrl, the thumbnail, the send and the dismiss happen only inside
                // this callback, which receives a Bitmap.
                a_2.a(context).a(imageUrl, new a_2.f() {
                    @Override
                    public void a(Bitmap thumb) {
                        Bitmap thumbnail;
                        // A null Bitmap falls back to the launcher icon, so a share is still sent.
                        if (thumb == null) {
                            thumbnail = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
                        } else {
                            thumbnail = thumb;
                        }
                        // Scaled to 150 by 150 whatever the source aspect ratio, then turned into
                        // thumbData by BitmapUtils.compressToPng.
                        thumbnail = Bitmap.createScaledBitmap(thumbnail, 150, 150, true);
                        msg.thumbData = BitmapUtils.compressToPng(thumbnail, true);
                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        req.transaction = String.valueOf(System.currentTimeMillis());
                        req.message = msg;
                        req.scene = SendMessageToWX.Req.WXSceneSession;
                        api.sendReq(req);
                        dialog.dismiss();
                    }
                });

            }
            break;
            case R.id.btnPYQ: {
                final IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
                api.registerApp("YOUR_WECHAT_APP_ID");
                if (!api.isWXAppInstalled()) {
                    Toast.makeText(context, "未安装微信", Toast.LENGTH_SHORT).show();
                    return;
                }
                WXWebpageObject webpage = new WXWebpageObject();

                webpage.webpageUrl = url;
                final WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = title;
                // Timeline shares prefer customDescription; a null or empty one falls back to
                // description.
                if (customDescription != null && customDescription.length() > 0) {
                    msg.description = customDescription;
                } else {
                    msg.description = description;
                }
                if (imageUrl == null || TextUtils.isEmpty(imageUrl)) {
                    Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
                    Bitmap scaledThumb = Bitmap.createScaledBitmap(thumb, 150, 150, true);
                    msg.thumbData = BitmapUtils.compressToPng(scaledThumb, true);
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = String.valueOf(System.currentTimeMillis());
                    req.message = msg;
                    // WXSceneTimeline here, against WXSceneSession in the btnWX branch, is what
                    // separates the two buttons.
                    req.scene = SendMessageToWX.Req.WXSceneTimeline;
                    api.sendReq(req);
                    dialog.dismiss();
                    break;
                }
                a_2.a(context).a(imageUrl, new a_2.f() {
                    @Override
                    public void a(Bitmap thumb) {
                        Bitmap thumbnail;
                        if (thumb == null) {
                            thumbnail = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
                        } else {
                            thumbnail = thumb;
                        }
                        thumbnail = Bitmap.createScaledBitmap(thumbnail, 150, 150, true);
                        msg.thumbData = BitmapUtils.compressToPng(thumbnail, true);
                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        req.transaction = String.valueOf(System.currentTimeMillis());
                        req.message = msg;
                        req.scene = SendMessageToWX.Req.WXSceneTimeline;
                        api.sendReq(req);
                        dialog.dismiss();
                    }
                });
            }
            break;
            // Cancel only dismisses, but still reaches the broadcast below.
            case R.id.btnCancel:
                dialog.dismiss();
                break;
            default:
                break;
        }
        // Sent after every click that gets past the switch, including Cancel and unknown ids. It
        // carries a fixed action, the value of LogConfigurator.getPackageName, the key
        // share_dialog_select_click and the value "0".
        Intent intent = new Intent();
        intent.setAction("com.solvelio.HybridCore.HybWebView.BROAD_CAST_ACTION");
        intent.putExtra("packageName", LogConfigurator.getPackageName(context));
        intent.putExtra("key", "share_dialog_select_click");
        intent.putExtra("value", 0 + "");
        context.sendBroadcast(intent);
    }
}
