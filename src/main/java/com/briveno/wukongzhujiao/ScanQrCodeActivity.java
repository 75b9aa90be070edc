package com.briveno.wukongzhujiao;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.zxing.Result;
import com.logutil.AppLogger;
import com.zijunlin.Zxing.Demo.CaptureActivity;

public class ScanQrCodeActivity extends CaptureActivity {

	/**
	 * The callback lives in a static field, so only one scan can be pending; a second launch
	 * overwrites the first callback.
	 */
	public static void launch(Context context, ScanResultCallback callback) {
        scanCallback = callback;
        Intent intent = new Intent(context, ScanQrCodeActivity.class);
        context.startActivity(intent);
    }

    private static ScanResultCallback scanCallback;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

    @Override
    public void a(Result result, Bitmap barcode) {
        this.a.a();
        d();
        String scanCodeResult = result.getText();
        AppLogger.log("扫描结果", "扫描结果=" + scanCodeResult);
        // The result is delivered before finish. onDestroy of the finished screen then clears the
        // static callback so the caller is not held; a screen recreated in between keeps it.
        scanCallback.onScanResult(scanCodeResult);
        finish();
    }
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            scanCallback = null;
        }
        AppLogger.log("ScanQrCodeActivity", "ScanQrCodeActivity onDestroy");
    }
    public interface ScanResultCallback{
        void onScanResult(String result);
    }

}
