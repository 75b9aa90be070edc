/*
 * Stores and reads two app settings, a web root path and an app icon resource id, in one private
 * SharedPreferences file. The file name and both keys come from string resources, so every reader
 * and writer must use the same resource keys. Each save uses commit, which writes to disk before
 * returning.
 */
package com.solvelio.HybridCore;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.solvelio.R;

/**
 * App偏好设置文件
 *   获取app web根路径
 *   保存app icon id
 *   保存web root路径
 *   获取app icon id
 */

public class AppPrefs {

    /**
     * Returns an empty string when no web root has been saved yet.
     */
    public static String getWebRoot(Context mContext){
        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getResources().getString(R.string.hyb_preferences), Context.MODE_PRIVATE);
        return prefs.getString(mContext.getResources().getString(R.string.hyb_web_root), "");
    }

    public static void saveAppIconId(Context mContext, int appIconResourceId){
        SharedPreferences.Editor editor = mContext.getSharedPreferences(mContext.getResources().getString(R.string.hyb_preferences), Activity.MODE_PRIVATE).edit();
        editor.putInt(mContext.getResources().getString(R.string.hyb_app_icon_id), appIconResourceId);
        editor.commit();
    }

    public static void saveWebRoot(Context mContext, String webRoot){
        SharedPreferences.Editor editor = mContext.getSharedPreferences(mContext.getResources().getString(R.string.hyb_preferences), Activity.MODE_PRIVATE).edit();
        editor.putString(mContext.getResources().getString(R.string.hyb_web_root), webRoot);
        editor.commit();
    }

    /**
     * Returns 0 when no icon id has been saved, so 0 means nothing has been stored.
     */
    public static int getAppIconId(Context mContext){
        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getResources().getString(R.string.hyb_preferences), Context.MODE_PRIVATE);
        return prefs.getInt(mContext.getResources().getString(R.string.hyb_app_icon_id), 0);
    }
}
