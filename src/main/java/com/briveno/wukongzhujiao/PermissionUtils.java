/*
 * Checks and requests runtime permissions. Below API 23 every permission counts as granted.
 * requestPermissions asks the system only when at least one permission is missing, and it then
 * requests the whole list under the given requestCode.
 */
package com.briveno.wukongzhujiao;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

/**
 * 6.0运行时权限辅助类
 * 
 * 
 */
public class PermissionUtils {

	/**
	 * 请求权限
	 * 
	 * @param activity
	 *            Activity
	 * @param permission
	 *            权限列表
	 * @param requestCode
	 *            请求码
	 */
	public static void requestPermissions(Activity activity,
			String[] permission, int requestCode) {
		if (!hasAllPermissions(activity, permission)) {
			ActivityCompat.requestPermissions(activity, permission, requestCode);
		}
	}

	/**
	 * 是否拥有此权限
	 * 
	 * @param permission
	 *            权限
	 */
	public static boolean hasPermission(Context context,
			final String permission) {

		boolean result = false;
		// Older platforms grant permissions at install time, so no check is made.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		else {
			result = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
		}

		return result;
	}

	/**
	 * 是否拥有所有权限
	 * 
	 * @param permissions
	 *            权限列表
	 */
	public static boolean hasAllPermissions(Context context,
			final String[] permissions) {

		// Starts as false, so an empty array yields false; otherwise the loop stops at the first
		// missing permission, e.g. granted, denied, granted returns false after two checks.
		boolean result = false;
		// 有一条权限不具备就返回false
		for (String item : permissions) {
			result = hasPermission(context, item);
			Log.e("PermissionUtils","result"+result);
			if (!result) {
				break;
			}
		}
		return result;
	}
}
