/*
 * Checks the scanner, map-routing and location commands as a page calls them. The scan test
 * answers `ScanQrCodeActivity`'s image pick with a PNG of a zxing-encoded code and expects the
 * decoded text to reach `openScanQrCodeCallback`. The map test first expects a dialog for each
 * missing app, then registers apps for the `baidumap` and `androidamap` schemes and checks the
 * VIEW intents built from the JSON. The GPS test feeds a simulated fix to the location manager and
 * expects `baiduGpsCallback` to get it and the listener to be removed. It also checks the all-zero
 * callback when GPS is off.
 */
package com.briveno.wukongzhujiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.solvelio.Activity.WebNormalActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

/** scanQrCode, openBaiduMap / openAmap and baiduGps, as a page calls them. */
@RunWith(RobolectricTestRunner.class)
public class ScanMapsLocationTest {

    private static void grant(String... permissions) {
        // Grants on the shadow application, so permission checks pass with no prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    @Test
    public void scanHandsTheCodesTextToThePage() throws Exception {
        grant(Manifest.permission.CAMERA);
        final BossPage page = BossPage.open(WebNormalActivity.class);
        page.call(() -> page.boss.scanQrCode());
        Intent scan = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(ScanQrCodeActivity.class.getName(), scan.getComponent().getClassName());

        // the picture the camera sees: a QR code made by zxing's encoder
        BitMatrix code = new QRCodeWriter().encode("class=42&seat=7", BarcodeFormat.QR_CODE, 240, 240);
        // Copies the matrix into an opaque bitmap, black where a module is set and white
        // elsewhere, using the same (x, y) order as `BitMatrix.get`.
        Bitmap picture = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 240; y++) {
                picture.setPixel(x, y, code.get(x, y) ? 0xff000000 : 0xffffffff);
            }
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "qr.png");
        FileOutputStream out = new FileOutputStream(file);
        // The scanner later reads this file back through the file Uri returned as the picked
        // image.
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // the scanner is turned (and made anew) before it sees the code
        ActivityController<ScanQrCodeActivity> scanner = Robolectric.buildActivity(ScanQrCodeActivity.class, scan).setup();
        scanner.recreate();
        // The pick request is read from the recreated instance, so the scanner made anew is the
        // one that must ask for the picture.
        Intent pick = shadowOf(scanner.get()).getNextStartedActivityForResult().intent;
        shadowOf(scanner.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The decoded text reaches the page as one quoted string argument.
        assertEquals("javascript:nativeCore.openScanQrCodeCallback(\"class=42&seat=7\")", page.js());
    }

    /** Installs a map app whose screen answers VIEW intents of this scheme. */
    private static void installMap(String pkg, String scheme) {
        // The activity name is only a target for the intent filter below; registering it first
        // lets the filter attach.
        ComponentName screen = new ComponentName(pkg, pkg + ".RouteActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(screen);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        try {
            // The filter call declares a checked exception, which is rethrown as an
            // `AssertionError` so a setup failure fails the test.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(screen, filter);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void mapsRouteToTheDestinationOrOfferTheApp() throws Exception {
        // a device throws when no app answers an intent
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        final BossPage page = BossPage.open(WebNormalActivity.class);
        // Both commands get the same destination; `openBaiduMap` adds `region` and driving mode,
        // and `openAmap` adds `dname` and transit mode.
        final String baidu = "{\"dlat\":30.52,\"dlon\":114.31,\"appName\":\"boss\",\"region\":\"武汉\",\"mode\":\"driving\"}";
        final String amap = "{\"dlat\":30.52,\"dlon\":114.31,\"dname\":\"校区\",\"appName\":\"boss\",\"mode\":\"transit\"}";

        page.call(() -> page.boss.openBaiduMap(baidu));
        // With no app answering either scheme, each command shows a message dialog instead of
        // starting an intent.
        assertEquals("您尚未安装百度地图app，无法导航", message());
        page.call(() -> page.boss.openAmap(amap));
        assertEquals("您尚未安装高德地图app，无法导航", message());

        installMap("com.baidu.BaiduMap", "baidumap");
        installMap("com.autonavi.minimap", "androidamap");
        page.call(() -> page.boss.openBaiduMap(baidu));
        // `appName` becomes `src` and the destination becomes "lat,lon" in the URI, with `region`
        // and `mode` copied as they are.
        assertEquals(Uri.parse("baidumap://map/direction?region=武汉&destination=30.52,114.31&mode=driving&src=boss"),
                shadowOf(page.activity).getNextStartedActivity().getData());
        page.call(() -> page.boss.openAmap(amap));
        Intent route = shadowOf(page.activity).getNextStartedActivity();
        // The `openAmap` intent names its package explicitly. With transit mode, the expected URI
        // carries `dev=0` and `t=1` after the coordinates and `dname`.
        assertEquals("com.autonavi.minimap", route.getPackage());
        assertEquals(Uri.parse("androidamap://route?sourceApplication=boss&dlat=30.52&dlon=114.31&dname=校区&dev=0&t=1"),
                route.getData());
    }

    private static String message() {
        AlertDialog dialog = (AlertDialog) BossPage.dialog();
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The dialog is dismissed after reading, so it does not stay open under the next command.
        dialog.dismiss();
        return text;
    }

    @Test
    public void gpsHandsTheDevicesFixToThePage() throws Exception {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled before the command runs, so the request it makes can use that provider.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        final BossPage page = BossPage.open(WebNormalActivity.class);
        page.call(() -> page.boss.baiduGps());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.52);
        fix.setLongitude(114.31);
        fix.setAccuracy(12f);
        fix.setTime(System.currentTimeMillis());
        // Delivers the fix to the listener the command registered. The callback gets latitude,
        // longitude and accuracy, and its fourth argument is 61 here and 62 in the GPS-off case
        // below.
        shadowOf(manager).simulateLocation(fix);
        assertEquals("javascript:nativeCore.baiduGpsCallback(30.52, 114.31, 12.0, 61)", page.js());
        // After one fix the listener list is empty, so the command takes a single fix and repeated
        // calls do not pile up listeners.
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());

        // location turned off: only the passive provider is on, and the page gets the empty fix
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        page.call(() -> page.boss.baiduGps());
        assertEquals("javascript:nativeCore.baiduGpsCallback(0.0, 0.0, 0.0, 62)", page.js());
    }
}
