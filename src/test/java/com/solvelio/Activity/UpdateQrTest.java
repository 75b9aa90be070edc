/*
 * Drives two hybrid core features from a WebNormalActivity that BossPage opens: scanning a QR code
 * in a picked picture, and downloading, versioning and installing an APK through DownloadService.
 * Robolectric only records what the app starts, so the test replays started activities, results
 * and services by hand and uses PageLog to wait for the javascript: URLs the app sends to the
 * page. The log is cleared before every test, so await only sees URLs from the current test.
 */
package com.solvelio.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import com.briveno.wukongzhujiao.BossPage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.updateapk.DownloadService;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** A page updates the app's APK, and scans a QR code. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageLog.class)
public class UpdateQrTest {

    @Before
    public void clearLog() {
        PageLog.clear();
    }

    /** A picture of a QR code, as zxing's encoder draws it. */
    static File qrPicture(String text) throws Exception {
        // Asks zxing for a 200 by 200 matrix of the text, one entry per pixel of the picture.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        int[] pixels = new int[200 * 200];
        // Pixel i is column i % 200 and row i / 200, the row-major order createBitmap expects; set
        // bits become opaque black and the rest opaque white.
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = matrix.get(i % 200, i / 200) ? 0xFF000000 : 0xFFFFFFFF;
        }
        // Always the same file name, so each call overwrites the previous picture.
        File file = new File(Environment.getExternalStorageDirectory(), "qr.png");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(pixels, 200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    @Test
    public void scannedCodeIsStoredReturnedAndBroadcast() throws Exception {
        WebNormalActivity web = (WebNormalActivity) BossPage.open(WebNormalActivity.class).activity;
        // The scanner screen is asked for by its class name, and the page's activity starts it for
        // a result.
        web.hybridCore.openNativeWin("{androidActivity:'com.solvelio.Activity.QrCodeActivity'}");
        PageLog.idle();
        IntentForResult open = shadowOf(web).getNextStartedActivityForResult();
        QrCodeActivity scanner = Robolectric.buildActivity(QrCodeActivity.class, open.intent).setup().get();
        // The scanner asks for a picture as it starts; the file uri of the encoded picture is fed
        // back as that request's result.
        IntentForResult pick = shadowOf(scanner).getNextStartedActivityForResult();
        shadowOf(scanner).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(qrPicture("https://app.example/class/42"))));

        // The decoded text must reach the page through notifyNewMessage, be kept under
        // ScanQrCodeResult in the core's dictionary, and any broadcast with that key must be
        // limited to the app's own package.
        assertEquals("javascript:notifyNewMessage('ScanQrCodeResult', 'https://app.example/class/42')",
                PageLog.await("javascript:notifyNewMessage("));
        assertEquals("https://app.example/class/42", web.hybridCore.getDictionaryValue("ScanQrCodeResult"));
        for (Intent told : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("ScanQrCodeResult".equals(told.getStringExtra("key"))) {
                assertEquals("the code goes to this app alone", web.getPackageName(), told.getPackage());
            }
        }
        // Passing the scanner's result back to the page's activity must make it call the page's
        // closeCallBack with the text.
        shadowOf(web).receiveResult(open.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("javascript:nativeCore.closeCallBack('https://app.example/class/42')",
                PageLog.await("javascript:nativeCore.closeCallBack("));
    }

    @Test
    public void newApkIsDownloadedVersionedAndInstalledAndAnUnknownOneFails() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WebNormalActivity web = (WebNormalActivity) BossPage.open(WebNormalActivity.class).activity;
        web.hybridCore.androidDownloadApk("{url:'https://upgrade.example/apk/wukongzhujiao.apk',"
                + "download_apk_directory:'/Download/wk',download_apk_name:'wk.apk',isShowProcessDlg:true}");
        // The download runs in DownloadService, which is built and started by hand from the
        // recorded intent.
        Intent start = shadowOf(app).getNextStartedService();
        Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
        PageLog.until("the installer is opened", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        // The installer intent carries the APK MIME type and a uri ending in the requested name,
        // and the file sits in the requested folder under external storage.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("wk.apk", install.getData().getLastPathSegment());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Download/wk/wk.apk").isFile());

        // The page asks for the downloaded version and is told it through
        // androidGetCurrDownloadVersionCallback.
        web.hybridCore.androidGetCurrDownloadVersion();
        assertEquals("javascript:nativeCore.androidGetCurrDownloadVersionCallback(2.0)",
                PageLog.await("javascript:nativeCore.androidGetCurrDownloadVersionCallback("));
        // Installing again opens the installer on the same uri as before.
        web.hybridCore.androidInstallNewApk();
        assertEquals(install.getData(), shadowOf(app).getNextStartedActivity().getData());

        // A second, different APK URL must end in the failure toast, with no installer started.
        web.hybridCore.androidDownloadApk("{url:'https://upgrade.example/apk/other.apk',"
                + "download_apk_directory:'/Download/wk',download_apk_name:'other.apk',isShowProcessDlg:false}");
        Robolectric.buildService(DownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        PageLog.until("the failure is shown", () -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull("an APK the host lacks is not installed", shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void apkFolderOutsideTheStorageIsRefused() throws Exception {
        WebNormalActivity web = (WebNormalActivity) BossPage.open(WebNormalActivity.class).activity;
        // A download folder that climbs out of external storage with .. is refused before any
        // download service is started.
        web.hybridCore.androidDownloadApk("{url:'https://upgrade.example/apk/wukongzhujiao.apk',"
                + "download_apk_directory:'/../../data',download_apk_name:'wk.apk',isShowProcessDlg:false}");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
