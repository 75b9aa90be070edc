/*
 * Checks that a message sent from one open page reaches every open page, and how the page checks
 * for and requests Android permissions. It also checks the device facts the page reads through
 * page.boss. setGranted keeps Robolectric's granted set and the package's requested-permission
 * list in step, because both decide what the app sees as granted. Each test sets this state before
 * BossPage.open.
 */
package com.solvelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.briveno.wukongzhujiao.BossPage;
import com.solvelio.Activity.WebNormalActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

/** Messages between open pages, the page's permissions, and what the page learns of the device. */
@RunWith(RobolectricTestRunner.class)
public class MessagesPermissionsDeviceTest {

    @Test
    public void notifyMessageReachesEveryOpenPage() {
        BossPage list = BossPage.open(WebNormalActivity.class);
        BossPage detail = BossPage.open(WebNormalActivity.class);
        detail.boss.sendNotifyMessage("{\"key\":\"order\",\"value\":\"it's paid\"}");
        // The apostrophe is escaped for the single-quoted JS string; the sending page gets the
        // message too.
        assertEquals("javascript:notifyNewMessage('order', 'it\\'s paid')", list.js());
        assertEquals("javascript:notifyNewMessage('order', 'it\\'s paid')", detail.js());
    }

    /**
     * Sets a permission as the system holds it, for the app's own checks and in the package manager, which in
     * Robolectric grants the app every permission it lists: a denied one is taken off that list.
     */
    private static void setGranted(String permission, boolean granted) {
        Context context = RuntimeEnvironment.getApplication();
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permission);
        }
        // Edits the package info Robolectric keeps for the app, not a copy, so the change shows in
        // later checks.
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        List<String> listed = new ArrayList<String>(Arrays.asList(info.requestedPermissions));
        // Removing before adding keeps exactly one entry when granting, and none when denying.
        listed.remove(permission);
        if (granted) {
            listed.add(permission);
        }
        info.requestedPermissions = listed.toArray(new String[0]);
    }

    @Test
    public void pageChecksAndAsksForPermissions() {
        setGranted(Manifest.permission.CAMERA, true);
        setGranted(Manifest.permission.ACCESS_FINE_LOCATION, false);
        BossPage page = BossPage.open(WebNormalActivity.class);

        // Camera is granted and location denied, so only location is listed as missing.
        page.boss.checkPermission("[\"camera\",\"location\"]");
        assertEquals("javascript:nativeCore.checkPermissionCallback([\"location\"])", page.js());

        page.boss.grantPermission("[\"camera\",\"location\"]");
        // Only the missing permission is requested.
        ShadowActivity.PermissionsRequest asked = shadowOf(page.activity).getLastRequestedPermission();
        assertEquals(1, asked.requestedPermissions.length);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        // Updated before the result is delivered, so the next check sees location as granted.
        setGranted(Manifest.permission.ACCESS_FINE_LOCATION, true);
        page.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        page.boss.checkPermission("[\"camera\",\"location\"]");
        // An empty list once everything asked for is granted.
        assertEquals("javascript:nativeCore.checkPermissionCallback([])", page.js());
    }

    @Test
    public void pageReadsTheDevice() throws Exception {
        ShadowBuild.setModel("MI 8");
        ShadowBuild.setVersionRelease("9");
        Context context = RuntimeEnvironment.getApplication();
        // The package's versionCode is expected to come back from getVersionNumber.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionCode = 12;
        // The device id is set after READ_PHONE_STATE is granted, and getImeiUuid is expected to
        // return it.
        setGranted(Manifest.permission.READ_PHONE_STATE, true);
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("866123");
        BossPage page = BossPage.open(WebNormalActivity.class);

        assertEquals("9", page.boss.getSystemVersion());
        assertEquals(35, page.boss.getSystemBuildCode());
        assertEquals("MI 8", page.boss.getDeviceModel());
        assertEquals("Android", page.boss.getSystemPlatform());
        assertEquals(12, page.boss.getVersionNumber());
        assertEquals("866123", page.boss.getImeiUuid());
        assertTrue(page.boss.isCanWriteSdcard());
        // The storage check must leave nothing behind in external storage.
        assertEquals(0, Environment.getExternalStorageDirectory().list().length);
    }
}
