/*
 * Remembers which HybridJsBridge subclass to use by saving its class name in the hybrid
 * preferences. create later builds a new instance of that class by reflection through its
 * no-argument constructor. saveJsObjModelClass must have run first; otherwise the lookup fails and
 * create returns null, as it does for any reflection error it catches.
 */
package com.solvelio.HybridCore;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.solvelio.R;

public class JsObjModelHelper {

    public static HybridJsBridge create(Context context) {
        String className = context.getSharedPreferences(context.getResources().getString(R.string.hyb_preferences), Activity.MODE_PRIVATE)
                .getString(context.getResources().getString(R.string.hyb_HYBJsObjCModel_Class_Name), "");
        try {
            HybridJsBridge obj = (HybridJsBridge) Class.forName(className).newInstance();
            // mContxt is set after construction, so the bridge's constructor cannot use it.
            obj.mContxt = context;
            return obj;
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void saveJsObjModelClass(Context context, Class<? extends HybridJsBridge> bridgeClass){
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getResources().getString(R.string.hyb_preferences), Activity.MODE_PRIVATE).edit();
        editor.putString(context.getResources().getString(R.string.hyb_HYBJsObjCModel_Class_Name), bridgeClass.getName());
        editor.commit();
    }
}
