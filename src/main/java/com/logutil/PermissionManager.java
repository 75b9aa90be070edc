/*
 * Process-wide singleton that filters the asked permissions down to those not yet granted,
 * requests them under one fixed code and holds the caller's callback until the answer comes back.
 * Only one callback can wait at a time, and it fires only if every returned result is a grant; any
 * denial drops it without a call. permissionMap lets callers turn short keys such as "camera" into
 * Manifest permission names.
 */
package com.logutil;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Asks the system for permissions and calls back once all of them are granted. The hosting activities forward
 * onRequestPermissionsResult here.
 */
public class PermissionManager {

    public interface PermissionCallback {
        void onGranted();
    }

    private static final int REQUEST_CODE = 0x5e;
    private static PermissionManager instance;

    /** The page's permission keys and the system permission each stands for. */
    public final Map<String, String> permissionMap = new HashMap<String, String>();

    private PermissionCallback pending;

    private PermissionManager() {
        permissionMap.put("camera", Manifest.permission.CAMERA);
        permissionMap.put("storage", Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissionMap.put("location", Manifest.permission.ACCESS_FINE_LOCATION);
        permissionMap.put("microphone", Manifest.permission.RECORD_AUDIO);
        permissionMap.put("phone", Manifest.permission.CALL_PHONE);
        permissionMap.put("contacts", Manifest.permission.READ_CONTACTS);
    }

    public static synchronized PermissionManager getInstance() {
        if (instance == null) {
            instance = new PermissionManager();
        }
        return instance;
    }

    /**
     * When all are already granted, the callback runs at once on the calling thread and nothing is
     * stored.
     */
    public void requestPermissions(Activity activity, String[] permissions, PermissionCallback callback) {
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            callback.onGranted();
            return;
        }
        // This replaces any earlier waiting callback, which then never fires.
        pending = callback;
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results under other request codes, or with nothing waiting, are left alone.
        if (requestCode != REQUEST_CODE || pending == null) {
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                pending = null;
                return;
            }
        }
        PermissionCallback callback = pending;
        // Cleared before the call, so the callback may start a new request without that one being
        // wiped.
        pending = null;
        callback.onGranted();
    }
}
