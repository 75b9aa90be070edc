// Stand-in for the zxing demo's CaptureActivity (com.zijunlin.Zxing.Demo, unpublished): the camera is a device, so
// this screen decodes a picture instead, the one the intent's data names or else one the user picks, with zxing core,
// and hands the Result to the subclass's a(Result, Bitmap) (the demo's handleDecode). The field a (the demo's
// inactivity timer, a() = onActivity) and d() (beep and vibrate) are kept as the subclasses call them.
package com.zijunlin.Zxing.Demo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.InputStream;

public class CaptureActivity extends Activity {

    private static final int PICK_PICTURE = 0x2a1;

    /** The inactivity timer: a() notes that the user did something. */
    public static class InactivityTimer {
        long lastActivity = System.currentTimeMillis();

        public void a() {
            lastActivity = System.currentTimeMillis();
        }
    }

    protected final InactivityTimer a = new InactivityTimer();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getData() != null) {
            decode(getIntent().getData());
        } else {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            startActivityForResult(pick, PICK_PICTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_PICTURE) {
            return;
        }
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            decode(data.getData());
        } else {
            finish();
        }
    }

    private void decode(Uri picture) {
        Bitmap bitmap = null;
        try {
            InputStream in = getContentResolver().openInputStream(picture);
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Result result = bitmap == null ? null : decode(bitmap);
        if (result == null) {
            Toast.makeText(this, "No code found", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        a(result, bitmap);
    }

    /** The code in the picture, or null. */
    public static Result decode(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, pixels))));
        } catch (Exception e) {
            return null;
        }
    }

    /** A code was found; subclasses take it from here. */
    public void a(Result result, Bitmap barcode) {
        a.a();
        d();
        finish();
    }

    /** Beep and vibrate: the device's part, nothing to do here. */
    public void d() {
    }
}
