/*
 * Scanner screen that delivers each decoded code three ways. It saves it under ScanQrCodeResult in
 * the SolveLio preferences, returns it as RETURN_RESULT with RESULT_OK, and broadcasts it to this
 * package with key ScanQrCodeResult.
 */
package com.solvelio.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.zxing.Result;
import com.logutil.AppLogger;
import com.logutil.LogConfigurator;
import com.zijunlin.Zxing.Demo.CaptureActivity;

public class QrCodeActivity extends CaptureActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.log("继承成功", "继承成功");
    }

    // 返回扫描的结果
    @Override
    public void a(Result rawResult, Bitmap bitmap) {
        a.a();
        d();
        AppLogger.log("扫描结果","扫描结果="+rawResult.getText());
        SharedPreferences sp = this.getSharedPreferences("SolveLio",MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("ScanQrCodeResult",rawResult.getText());
        // commit writes synchronously, so the stored value is in place before the result and the
        // broadcast go out.
        editor.commit();
        Intent data = new Intent();
        data.putExtra("RETURN_RESULT", rawResult.getText());
        setResult(RESULT_OK,data);
        finish();
        //发送广播
        Intent intent = new Intent();
        intent.setAction("com.solvelio.HybridCore.HybWebView.BROAD_CAST_ACTION");
        intent.setPackage(getPackageName()); // 只发给本应用, 扫描结果不给别的应用读到
        intent.putExtra("packageName",LogConfigurator.getPackageName(this));
        intent.putExtra("key","ScanQrCodeResult");
        intent.putExtra("value",rawResult.getText());
        sendBroadcast(intent);
    }

}
