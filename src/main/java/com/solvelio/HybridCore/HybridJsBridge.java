/*
 * Exposes native Android features to page script in a hybrid web view: every method marked
 * @JavascriptInterface takes a JSON string or a primitive from JavaScript and either returns a
 * value directly or answers later. Because these methods run on the WebView's bridge thread rather
 * than the main thread, UI work is handed off in one of two ways. Most methods post a Message to
 * the attached HybWebView's messageHandler. The rest wrap their work in runOnUiThread on the
 * hosting Activity. Results reach the page as "javascript:" URLs carried in messages with what
 * code 6. setHybWebView must be called, and mContxt must be an Activity, before script calls
 * anything that posts messages or casts the context.
 */
package com.solvelio.HybridCore;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.solvelio.Activity.DTabMainActivity;
import com.solvelio.Activity.DWebNormalActivity;
import com.solvelio.Activity.PhotoBrowserActivity;
import com.solvelio.Activity.SelectPhotoFolderActivity;
import com.solvelio.Activity.TabMainActivity;
import com.solvelio.Activity.TwoWebActivity;
import com.solvelio.Activity.WebNormalActivity;
import com.solvelio.CusWidget.LoadingDialog;
import com.solvelio.CusWidget.SelectDialog;
import com.solvelio.CusWidget.TimeRangeDialog;
import com.solvelio.R;
import com.solvelio.callback.BarRightListener;
import com.solvelio.callback.KeyValueCallback;
import com.solvelio.callback.ResultListener;
import com.solvelio.image.SignUtil;
import com.solvelio.image.VideoPicker;
import com.elvoro.calendarview.DateRangeDialog;
import com.logutil.AppLogger;
import com.logutil.LogConfigurator;
import com.logutil.PermissionManager;
import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okgo.model.HttpParams;
import com.pickerdialog.OptionsPicker;
import com.updateapk.DownloadService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HybridJsBridge {

    /**
     * Simple class name, used only as the log tag in openDateSelectDialog.
     */
    private String tag = getClass().getSimpleName();

    /**
     * Target of nearly every posted Message through its messageHandler. It also holds the upload
     * settings that the camera, library and photo methods write before posting. A null value here
     * makes those methods throw on the bridge thread.
     */
    protected HybWebView webView;
    /**
     * Optional receiver for header and bottom height changes. The two reset*WebHeight methods do
     * nothing while it is null.
     */
    public KeyValueCallback onJsCmdByKeyValue;
    /**
     * Treated as an Activity by every method that calls runOnUiThread, finish or
     * startActivityForResult. A non-Activity context therefore fails those calls with a
     * ClassCastException.
     */
    public Context mContxt;

    /**
     * Leaves mContxt null, so a bridge built this way needs the field assigned before any
     * context-using method runs.
     */
    public HybridJsBridge() {
    }

    public HybridJsBridge(Context context) {
        mContxt = context;
    }

    public void setHybWebView(HybWebView hybWebView) {
        webView = hybWebView;
    }

    public HybWebView getHybWebView() {
        return webView;
    }

    /**
     * Pads single-digit picker values with a leading zero: 5 formats as "05", while 12 stays "12".
     */
    private NumberPicker.Formatter zeroPadFormatter = new NumberPicker.Formatter() {
        @Override
        public String format(int value) {
            if (value < 10) {
                return "0" + value;
            } else {
                return String.valueOf(value);
            }
        }
    };

    /**
     * 发送http请求的广播
     */
    private void sendHttpBroadcast(String type, String url, String params, boolean isSuccess,
                                   String result) {
        // Broadcasts only when ConfigManager reports the watcher app as installed. Otherwise each
        // HTTP result is dropped silently. The explicit setPackage limits delivery to that one
        // package.
        if (ConfigManager.getInstance().bubbleWatcherInstalled) {
            Intent intent = new Intent();
            intent.setAction("com.gata.bubblewatcher.BubbleService.BROAD_CAST_ACTION");
            intent.setPackage("com.gata.bubblewatcher");
            intent.putExtra("action", "http");
            intent.putExtra("type", type);
            intent.putExtra("url", url);
            intent.putExtra("params", params);
            intent.putExtra("isSuccess", isSuccess);
            intent.putExtra("result", result);
            mContxt.sendBroadcast(intent);
        }
    }

    @JavascriptInterface
    public String encrypt(String content) {
        // Returns synchronously to the calling script, so the page gets the SignUtil.sign result
        // as the call's return value rather than through a callback.
        return SignUtil.sign(content);
    }

    @JavascriptInterface
    public void sendNotifyMessage(String data) {

        // Both "key" and "value" are required; a missing one raises JSONException, which is only
        // printed, so no broadcast is sent.
        try {

            JSONObject jsonObj = new JSONObject(data);
            final String key = jsonObj.getString("key");
            final String value = jsonObj.getString("value");
            Intent intent = new Intent();
            intent.setAction("com.solvelio.HybridCore.HybWebView.BROAD_CAST_ACTION");
            // Puts the app's package name beside the pair so that receivers of this shared action
            // string can tell which app sent it.
            intent.putExtra("packageName", LogConfigurator.getPackageName(mContxt));
            intent.putExtra("key", key);
            intent.putExtra("value", value);
            mContxt.sendBroadcast(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void showToast(String data) {
        try {

            JSONObject jsonObj = new JSONObject(data);
            final String msg = jsonObj.getString("msg");
            final int duration = jsonObj.getInt("duration");
            Toast toast;
            // Any duration of 1 or more selects LENGTH_LONG, and 0 or a negative value selects
            // LENGTH_SHORT. For example, {"duration":3} shows a long toast. Exact lengths cannot
            // be set.
            if (duration >= 1) {
                toast = Toast.makeText(mContxt, msg, Toast.LENGTH_LONG);
            } else {
                toast = Toast.makeText(mContxt, msg, Toast.LENGTH_SHORT);
            }
            toast.show();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void setMainTabUnread(String data) {
        // Relays a tab index and its unread value by broadcast, tagged with the package name,
        // instead of touching any tab view directly.
        try {

            JSONObject jsonObj = new JSONObject(data);
            final int index = jsonObj.getInt("index");
            final String value = jsonObj.getString("value");
            Intent intent = new Intent();
            intent.setAction("com.solvelio.CusWidget.BottomTab");
            intent.putExtra("packageName", LogConfigurator.getPackageName(mContxt));
            intent.putExtra("index", index);
            intent.putExtra("value", value);
            mContxt.sendBroadcast(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void request(String data) {
        // Parses the request description, hands it to HttpClientHelper, and answers through the
        // named success or fail JavaScript function. Both outcomes are also mirrored to the
        // optional watcher broadcast.
        try {
            AppLogger.log("request", "request=" + data);

            JSONObject jsonObj = new JSONObject(data);
            final String type = jsonObj.getString("type");
            final String url = jsonObj.getString("url");
            // Callback names are required strings; they are spliced verbatim into the
            // "javascript:" URL, so they must name functions reachable from the page's global
            // scope.
            final String callbackSuccess = jsonObj.getString("callbackSuccess");
            final String callbackFail = jsonObj.getString("callbackFail");
            final JSONObject paramsObj = jsonObj.optJSONObject("params");
            HttpParams params = new HttpParams();
            if (paramsObj != null) {
                // Every param value is read with getString, so numbers and booleans reach
                // HttpParams as their text form. For example, {"page":2} becomes page="2".
                Iterator it = paramsObj.keys();
                while (it.hasNext()) {
                    String key = it.next().toString();
                    String value = paramsObj.getString(key);
                    params.put(key, value);
                }
            }

            // Stays null when the script sends no "headers" object. HttpClientHelper therefore
            // receives null rather than an empty header set.
            HttpHeaders headers = null;
            JSONObject headersObj = jsonObj.optJSONObject("headers");
            if (headersObj != null) {
                headers = new HttpHeaders();
                Iterator it = headersObj.keys();
                while (it.hasNext()) {
                    String key = it.next().toString();
                    String value = headersObj.getString(key);
                    headers.put(key, value);
                }
            }

            HttpClientHelper.request(mContxt, type, url, params, headers, new ResultListener() {
                @Override
                public void onSuccess(String result) {
                    Message message = new Message();
                    message.what = 6;
                    try {
                        // Only a "[" at index 0 selects array parsing. A body with leading
                        // whitespace, such as " [1]", goes to the JSONObject branch, fails there,
                        // and is reported through callbackFail.
                        if (result.indexOf("[") == 0) {
                            JSONArray nJsonObj = new JSONArray(result);
                            // Re-serialising the parsed JSON yields a literal that is valid when
                            // embedded as the callback argument. Any body that cannot be parsed
                            // never reaches the page as code.
                            message.obj = "javascript:" + callbackSuccess + "(" + nJsonObj.toString() + ")";
                        } else {
                            JSONObject nJsonObj = new JSONObject(result);
                            message.obj = "javascript:" + callbackSuccess + "(" + nJsonObj.toString() + ")";
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A parse failure turns a transport success into the fail callback with
                        // the fixed text '无响应'. The watcher broadcast below still reports
                        // isSuccess true with the raw body.
                        message.obj = "javascript:" + callbackFail + "('无响应')";
                    }
                    AppLogger.log("onSuccess", "message.obj=" + message.obj);
                    webView.messageHandler.sendMessage(message);
                    // Runs after the page message is queued. It passes "" for params when none
                    // were sent, so the watcher always gets a non-null string.
                    sendHttpBroadcast(type, url, paramsObj != null ? paramsObj.toString() : "", true, result);
                }

                @Override
                public void onFailure(String result) {
                    AppLogger.log("onFailure", "onFailure=" + result);
                    Message message = new Message();
                    message.what = 6;
                    // Network failures never expose the server text to the page; the fail callback
                    // always gets the same fixed string, and the real result goes only to the log
                    // and the watcher broadcast.
                    message.obj = "javascript:" + callbackFail + "('无响应')";
                    webView.messageHandler.sendMessage(message);
                    sendHttpBroadcast(type, url, paramsObj != null ? paramsObj.toString() : "", false, result);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void callNativeFuntion(String data) {
        // 这里data传递回了js的数据
        Toast.makeText(mContxt, "从js调用本地=" + data, Toast.LENGTH_LONG).show();
        AppLogger.log("HYBJsObjCModel", "HYBJsObjCModel callNativeFuntion=" + data);
    }

    @JavascriptInterface
    public void openWin(String data) {
        try {

            JSONObject jsonObj = new JSONObject(data);
            final String path = jsonObj.getString("path");
            // optString yields "" for a missing title, so the null check below never sees null
            // from this line. Both branches build the same activity and differ only in the title
            // extra.
            final String title = jsonObj.optString("title");
            AppLogger.log("HYBJsObjCModel", "title=" + title);
            String headPath = jsonObj.optString("headPath", "");

            boolean isclose = jsonObj.optBoolean("isclose", false);
            int androidHeight = jsonObj.optInt("androidHeight", 0);
            int inputMode = jsonObj.optInt("inputMode", 0);

            Intent intent;
            if (title != null && !title.equals("")) {
                intent = new Intent(mContxt, WebNormalActivity.class);
                intent.putExtra("title", title);
            } else {
                intent = new Intent(mContxt, WebNormalActivity.class);
                intent.putExtra("title", "");
            }
            intent.putExtra("inputMode", inputMode);
            String rootUrl = AppPrefs.getWebRoot(mContxt);
            intent.putExtra("url", rootUrl + "/" + path);
            intent.putExtra("headPath", headPath);
            intent.putExtra("androidHeight", androidHeight);
            // what code 7 carries an Intent that the web view's handler is left to start on the
            // main thread.
            Message message = new Message();
            message.what = 7;
            message.obj = intent;
            webView.messageHandler.sendMessage(message);
            // The new page is queued before the finish is queued. The current Activity thus closes
            // after the handler has been asked to launch its replacement.
            if (isclose) {
                ((Activity) mContxt).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((Activity) mContxt).finish();
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void openDWin(String data) {
        try {
            // Same flow as openWin but targets DWebNormalActivity. It sends head and bottom
            // heights instead of androidHeight, and every field except path is optional.
            JSONObject jsonObj = new JSONObject(data);
            String path = jsonObj.getString("path");
            String title = jsonObj.optString("title", "");
            int inputMode = jsonObj.optInt("inputMode", 0);
            boolean isclose = jsonObj.optBoolean("isclose", false);
            String headPath = jsonObj.optString("headPath", "");
            int headHeight = jsonObj.optInt("headHeight", 0);
            int bottomHeight = jsonObj.optInt("bottomHeight", 0);

            Intent intent = new Intent(mContxt, DWebNormalActivity.class);
            intent.putExtra("title", title);
            intent.putExtra("inputMode", inputMode);
            intent.putExtra("url", AppPrefs.getWebRoot(mContxt) + "/" + path);
            intent.putExtra("headPath", headPath);
            intent.putExtra("headHeight", headHeight);
            intent.putExtra("bottomHeight", bottomHeight);
            Message message = new Message();
            message.what = 7;
            message.obj = intent;
            webView.messageHandler.sendMessage(message);
            if (isclose) {
                ((Activity) mContxt).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((Activity) mContxt).finish();
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void openTwoWebWin(String data) {
        try {
            // All three fields are required. Unlike the other window openers, the head and content
            // paths are passed on as given, without the web-root prefix.
            JSONObject jsonObj = new JSONObject(data);
            String headPath = jsonObj.getString("headPath");
            int headHeight = jsonObj.getInt("headHeight");
            String contentPath = jsonObj.getString("contentPath");

            Intent intent = new Intent(mContxt, TwoWebActivity.class);
            intent.putExtra("headPath", headPath);
            intent.putExtra("headHeight", headHeight);
            intent.putExtra("contentPath", contentPath);
            Message message = new Message();
            message.what = 7;
            message.obj = intent;
            webView.messageHandler.sendMessage(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void openNativeWin(String data) {
        try {
            AppLogger.log("openNativeWin", "openNativeWin args=" + data);

            // The page supplies a fully qualified class name, which is resolved by reflection. An
            // unknown name is only printed, and nothing opens.
            JSONObject jsonObj = new JSONObject(data);
            String name = jsonObj.getString("androidActivity");
            Class cls;
            cls = Class.forName(name);
            Intent intent = new Intent(mContxt, cls);
            Message message = new Message();
            message.what = 7;
            message.obj = intent;
            webView.messageHandler.sendMessage(message);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void setBarLeftButton(String data) {
        // The raw JSON string is forwarded unparsed under what code 13. Validation is left to the
        // handler, so malformed data fails there rather than here.
        Message message = new Message();
        message.what = 13;
        message.obj = data;
        webView.messageHandler.sendMessage(message);
    }

    @JavascriptInterface
    public void setBarRightButton(String data) {
        Message message = new Message();
        message.what = 10;
        message.obj = data;
        webView.messageHandler.sendMessage(message);
    }

    @JavascriptInterface
    public void setTitleText(String data) {
        Message message = new Message();
        message.what = 14;
        message.obj = data;
        webView.messageHandler.sendMessage(message);
    }

    @JavascriptInterface
    public void iniPull(boolean isBoth) {
        // true posts code 4 and false posts code 3. The same handler receives code 5 from
        // iniNoPull and code 2 from onRefreshComplete.
        if (isBoth) {
            AppLogger.log("HYBJsObjCModel", "HYBJsObjCModel iniPull PULL_BOTH_ENABLE");
            webView.messageHandler.sendEmptyMessage(4);
        } else {
            AppLogger.log("HYBJsObjCModel", "HYBJsObjCModel iniPull PULL_DOWN_ENABLE");
            webView.messageHandler.sendEmptyMessage(3);
        }
    }

    @JavascriptInterface
    public void iniNoPull() {
        webView.messageHandler.sendEmptyMessage(5);
    }

    @JavascriptInterface
    public void onRefreshComplete() {
        webView.messageHandler.sendEmptyMessage(2);
    }

    @JavascriptInterface
    public void openWinInRoot(String data) {
        try {
            JSONObject jsonObj = new JSONObject(data);
            final String path = jsonObj.getString("path");
            final String title = jsonObj.optString("title");
            final int inputMode = jsonObj.optInt("inputMode", 0);

            ((Activity) mContxt).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent;
                    if (title != null && !title.equals("")) {
                        intent = new Intent(mContxt, WebNormalActivity.class);
                        intent.putExtra("title", title);
                    } else {
                        intent = new Intent(mContxt, WebNormalActivity.class);
                        intent.putExtra("title", "");
                    }
                    intent.putExtra("inputMode", inputMode);
                    String rootUrl = AppPrefs.getWebRoot(mContxt);
                    intent.putExtra("url", rootUrl + "/" + path);

                    // NEW_TASK together with CLEAR_TASK removes every activity in the existing
                    // task, so the opened page becomes the only screen. The 4660 request code is
                    // what onActivityResult in this Activity would match.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    ((Activity) mContxt).startActivityForResult(intent, 4660);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void openTabMain(String data) {
        AppLogger.log("openTabMain", "obj=" + data);
        try {
            final JSONObject jsonObj = new JSONObject(data);
            ((Activity) mContxt).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(mContxt, TabMainActivity.class);
                    // The whole incoming JSON is forwarded untouched under PARAMS_KEY, so
                    // TabMainActivity sees every field the page sent, including isRoot.
                    intent.putExtra("PARAMS_KEY", jsonObj.toString());
                    // isRoot defaults to false. The tab screen is then pushed on top of the
                    // current task; true clears the task first.
                    if (jsonObj.optBoolean("isRoot", false)) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    }
                    mContxt.startActivity(intent);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void openDTabMain(String data) {
        AppLogger.log("openDTabMain", "obj=" + data);
        try {
            final JSONObject jsonObj = new JSONObject(data);
            ((Activity) mContxt).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(mContxt, DTabMainActivity.class);
                    // Mirrors openTabMain but launches DTabMainActivity, with the same PARAMS_KEY
                    // payload and isRoot handling.
                    intent.putExtra("PARAMS_KEY", jsonObj.toString());
                    if (jsonObj.optBoolean("isRoot", false)) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    }
                    mContxt.startActivity(intent);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @JavascriptInterface
    public void isShowWebLoading(boolean isShow) {
        Message message = new Message();
        message.what = 9;
        // The boolean is autoboxed into message.obj, so the handler for code 9 reads a Boolean
        // rather than a string.
        message.obj = isShow;
        webView.messageHandler.sendMessage(message);
    }

    @JavascriptInterface
    public void saveDictionary(String data) {
        try {
            AppLogger.log("saveDictionary", data);
            JSONObject jsonObj = new JSONObject(data);
            String key = jsonObj.getString("key");
            String value = jsonObj.getString("value");
            // Shares its store with getDictionaryValue, since both open the preferences file named
            // by the SolveLio string resource. commit writes synchronously on the bridge thread
            // before the call returns.
            SharedPreferences sp = mContxt.getSharedPreferences(mContxt.getResources().getString(R.string.SolveLio), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(key, value);
            AppLogger.log("saveDictionary-key-value", key + "-" + value);
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public String getDictionaryValue(String key) {
        SharedPreferences sp = mContxt.getSharedPreferences(mContxt.getResources().getString(R.string.SolveLio), Context.MODE_PRIVATE);
        // Missing keys come back as "" and never as null, so the page cannot tell an unset key
        // from one saved with an empty value.
        return sp.getString(key, "");
    }

    @JavascriptInterface
    public void checkPermission(String data) {
        // Built outside the try so that a callback still goes out after a JSON error. In that case
        // it carries only the keys collected before the failure, possibly none.
        JSONArray denied = new JSONArray();
        try {
            JSONArray jsonArray = new JSONArray(data);

            // Below Android M the loop is skipped entirely, so the page always receives an empty
            // array there. Install-time permissions are reported as granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                final PackageManager pm = mContxt.getPackageManager();
                for (int i = 0; i < jsonArray.length(); i++) {
                    String key = jsonArray.getString(i);
                    // Script-side keys are translated through PermissionManager's permissionMap
                    // before the platform check; the denied list returned to the page uses the
                    // script keys, not the platform names.
                    int result = pm.checkPermission(PermissionManager.getInstance().permissionMap.get(key), mContxt.getPackageName());
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        denied.put(key);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Message message = new Message();
        message.what = 6;
        // The callback name is fixed. For example, if "camera" is the only denied key, the page
        // receives nativeCore.checkPermissionCallback(["camera"]).
        message.obj = "javascript:nativeCore.checkPermissionCallback(" + denied.toString() + ")";
        webView.messageHandler.sendMessage(message);
    }

    @JavascriptInterface
    public void grantPermission(final String data) {
        ((Activity) mContxt).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray jsonArray = new JSONArray(data);

                    // Each script key is mapped to a platform permission name in array order, and
                    // the array is requested as a whole.
                    String[] permissions = new String[jsonArray.length()];
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String key = jsonArray.getString(i);
                        permissions[i] = PermissionManager.getInstance().permissionMap.get(key);
                    }

                    // The onGranted callback is empty, so the page learns the outcome only by
                    // calling checkPermission again afterwards.
                    PermissionManager.getInstance().requestPermissions((Activity) mContxt, permissions, new PermissionManager.PermissionCallback() {
                        @Override
                        public void onGranted() {

                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 调起相机
     */
    @JavascriptInterface
    public void openCameraToUpload(String data) {
        try {

            JSONObject jsonObj = new JSONObject(data);
            // The page's "edit" flag is stored inverted as noEdit. These fields on the shared web
            // view are read when the code-11 message is handled, so a later upload call overwrites
            // them.
            webView.noEdit = !jsonObj.getBoolean("edit");
            webView.uploadUrl = jsonObj.getString("url");
            JSONObject paramsObj = jsonObj.optJSONObject("params");
            webView.quality = jsonObj.getInt("quality");
            webView.ignoreCompressLength = jsonObj.getInt("ignoreCompressLength");
            // cutScale falls back to 0 when absent, while quality and ignoreCompressLength are
            // required and throw if missing.
            webView.cutScale = jsonObj.optDouble("cutScale", 0);

            HttpParams param = new HttpParams();
            if (paramsObj != null) {
                Iterator it = paramsObj.keys();
                while (it.hasNext()) {
                    String key = it.next().toString();
                    String value = paramsObj.getString(key);
                    param.put(key, value);
                }
            }

            // Extra form fields are flattened to strings, as in request, and parked on the web
            // view for the eventual upload.
            webView.httpParams = param;
            Message message = new Message();
            message.what = 11;
            webView.messageHandler.sendMessage(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 调起相册
     */
    @JavascriptInterface
    public void openPhotoLibraryToUpload(String data) {
        try {
            JSONObject jsonObj = new JSONObject(data);
            // Identical setup to openCameraToUpload; only the posted code differs, 12 instead of
            // 11.
            webView.noEdit = !jsonObj.getBoolean("edit");
            webView.uploadUrl = jsonObj.getString("url");
            JSONObject paramsObj = jsonObj.optJSONObject("params");
            webView.quality = jsonObj.getInt("quality");
            webView.ignoreCompressLength = jsonObj.getInt("ignoreCompressLength");
            webView.cutScale = jsonObj.optDouble("cutScale", 0);

            HttpParams param = new HttpParams();
            if (paramsObj != null) {
                Iterator it = paramsObj.keys();
                while (it.hasNext()) {
                    String key = it.next().toString();
                    String value = paramsObj.getString(key);
                    param.put(key, value);
                }
            }

            webView.httpParams = param;
            Message message = new Message();
            message.what = 12;
            webView.messageHandler.sendMessage(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 选择图片
     *
     * @param data 参数
     */
    @JavascriptInterface
    public void openSelectPhotosToUpload(String data) {
        try {
            JSONObject jsonObj = new JSONObject(data);
            // Unlike the camera and library calls, this one leaves noEdit and cutScale holding
            // whatever an earlier call stored on the web view.
            final int maxNum = jsonObj.getInt("maxNum");
            webView.uploadUrl = jsonObj.getString("url");
            JSONObject paramsObj = jsonObj.optJSONObject("params");
            webView.quality = jsonObj.getInt("quality");
            webView.ignoreCompressLength = jsonObj.getInt("ignoreCompressLength");

            HttpParams param = new HttpParams();
            if (paramsObj != null) {
                Iterator it = paramsObj.keys();
                while (it.hasNext()) {
                    String key = it.next().toString();
                    String value = paramsObj.getString(key);
                    param.put(key, value);
                }
            }

            webView.httpParams = param;
            ((Activity) mContxt).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The picker runs as a separate activity, and its result comes back to this
                    // Activity under request code 4664. The upload settings stored above must
                    // still be in place when that result arrives.
                    Intent intent = new Intent(mContxt, SelectPhotoFolderActivity.class);
                    intent.putExtra("maxNum", maxNum);
                    ((Activity) mContxt).startActivityForResult(intent, 4664);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 选择或录制视频
     */
    @JavascriptInterface
    public void recordOrSelVideoToUpload(final String data) {
        ((Activity) mContxt).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Camera permission is requested before the JSON is even parsed. If it is never
                // granted, onGranted does not run, and the page gets no callback at all.
                String[] permissions = {Manifest.permission.CAMERA};
                PermissionManager.getInstance().requestPermissions((Activity) mContxt, permissions,
                        new PermissionManager.PermissionCallback() {
                            @Override
                            public void onGranted() {
                                try {

                                    JSONObject jsonObj = new JSONObject(data);
                                    // type defaults to "photos" and params may be absent, while
                                    // url and duration are required. A missing required field ends
                                    // the flow silently after permission is granted.
                                    final String type = jsonObj.optString("type", "photos");
                                    final String url = jsonObj.getString("url");

                                    final JSONObject paramsObj = jsonObj.optJSONObject("params");
                                    final int duration = jsonObj.getInt("duration");

                                    VideoPicker.getInstance().start(mContxt, type, url, paramsObj,
                                            duration, new VideoPicker.StartCallback() {
                                                @Override
                                                public void onStart() {
                                                    // Each VideoPicker stage maps to its own fixed
                                                    // nativeCore function: start, progress with bytes
                                                    // and total, success, and fail.
                                                    Message message = new Message();
                                                    message.what = 6;
                                                    message.obj = "javascript:nativeCore.uploadVideoStart()";
                                                    webView.messageHandler.sendMessage(message);
                                                }
                                            }, new VideoPicker.ProgressCallback() {
                                                @Override
                                                public void onProgress(long bytesWritten, long totalSize) {
                                                    Message message = new Message();
                                                    message.what = 6;
                                                    message.obj =
                                                            "javascript:nativeCore.uploadVideoProgress(" + bytesWritten + ", " + totalSize + ")";
                                                    webView.messageHandler.sendMessage(message);
                                                }
                                            }, new VideoPicker.ResultCallback() {
                                                @Override
                                                public void onSuccess(String data) {
                                                    AppLogger.log("recordOrSelVideoToUpload", "recordOrSelVideoToUpload=" + data);
                                                    Message message = new Message();
                                                    message.what = 6;
                                                    // JSONObject.quote wraps the server response in a
                                                    // quoted, escaped JavaScript string literal, so
                                                    // quotes or newlines in it cannot break out of the
                                                    // call.
                                                    message.obj =
                                                            "javascript:nativeCore.uploadVideoSuccess(" + JSONObject.quote(data) + ")";
                                                    webView.messageHandler.sendMessage(message);
                                                }
                                            }, new VideoPicker.MessageCallback() {
                                                @Override
                                                public void onError(String data) {
                                                    Message message = new Message();
                                                    message.what = 6;
                                                    message.obj =
                                                            "javascript:nativeCore.uploadVideoFail(" + JSONObject.quote(data) + ")";
                                                    webView.messageHandler.sendMessage(message);
                                                }
                                            });
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
            }
        });
    }

    @JavascriptInterface
    public void openYesNoDialog(String data) {
        try {
            JSONObject jsonObj = new JSONObject(data);
            String title = jsonObj.getString("title");
            String yesDes = jsonObj.getString("yesDes");
            String noDes = jsonObj.getString("noDes");
            // Only the positive button talks to the page. Choosing the negative button just
            // dismisses the dialog, so the page must treat silence as "no".
            AlertDialog dialog =
                    new AlertDialog.Builder(mContxt).setMessage(title).setPositiveButton(
                            yesDes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Message message = new Message();
                                    message.what = 6;
                                    message.obj = "javascript:nativeCore.yesNoDialogCallBack()";
                                    webView.messageHandler.sendMessage(message);
                                }
                            }).setNegativeButton(noDes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
            dialog.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void openAlertDialog(String data) {
        try {
            JSONObject jsonObj = new JSONObject(data);
            String title = jsonObj.getString("title");
            String content = jsonObj.getString("content");
            String yesDes = jsonObj.getString("yesDes");
            // A null listener on the positive button means pressing it only dismisses the dialog,
            // and no callback reaches the page.
            AlertDialog dialog = new AlertDialog.Builder(mContxt).setMessage(content).setTitle(title).setPositiveButton(yesDes, null).create();
            dialog.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void openInputDialog(String data) {
        try {
            JSONObject jsonObj = new JSONObject(data);
            int type = jsonObj.getInt("type");
            String title = jsonObj.getString("title");
            String message = jsonObj.getString("message");
            String hint = jsonObj.getString("hint");
            String defaultValue = jsonObj.getString("defaultValue");
            String yesDes = jsonObj.getString("yesDes");
            String noDes = jsonObj.getString("noDes");
            final EditText input = new EditText(mContxt);
            // type 1 gives a masked text field, 2 whole numbers, and 3 numbers with a decimal
            // point. Any other value keeps the EditText's default input type.
            if (type == 1) {
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            } else if (type == 2) {
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if (type == 3) {
                input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }
            input.setHint(hint);
            input.setText(defaultValue);
            // Combined with the default value, focusing the field selects the whole prefill, so
            // typing replaces it instead of appending.
            input.setSelectAllOnFocus(true);

            AlertDialog dialog = new AlertDialog.Builder(mContxt).setTitle(title).setMessage(
                    message).setView(input).setPositiveButton(yesDes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            Message msg = new Message();
                            msg.what = 6;
                            // 输入内容作为转义后的JS字符串传递
                            msg.obj =
                                    "javascript:nativeCore.openInputDialogCallback(" + JSONObject.quote(input.getText().toString()) + ")";
                            webView.messageHandler.sendMessage(msg);
                        }
                    }).setNegativeButton(noDes, null).create();

            dialog.show();
            // getWindow is called after show so that the dialog window exists. Forcing the
            // keyboard visible puts the input in focus without a tap.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 手机日历
     *
     * @param data 参数
     */
    @JavascriptInterface
    public void openCalendarDialog(String data) {
        try {
            JSONObject jsonObj = new JSONObject(data);
            // All three stamps are seconds. The initial selection is scaled by 1000 for Date, so
            // 1700000000 becomes 1700000000000 milliseconds.
            Long chooseTimestamp = jsonObj.getLong("selectStamp");
            Long beforeStamp = jsonObj.getLong("beforeDeadline");
            Long afterStamp = jsonObj.getLong("afterDeadline");
            new DateRangeDialog(mContxt, beforeStamp, afterStamp,
                    new DateRangeDialog.DateValidator() {
                        @Override
                        public boolean isSelectable(Date date) {
                            // The answer is posted every time the dialog asks whether a date is
                            // selectable, not only on a confirmed pick. The time is sent back in
                            // seconds, and every date is allowed.
                            Message message = new Message();
                            message.what = 6;
                            message.obj = "javascript:nativeCore.calendarDialogCallBack(" +
                                    date.getTime() / 1000 + ")";
                            webView.messageHandler.sendMessage(message);
                            return true;
                        }
                    }).show(new Date(chooseTimestamp * 1000));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void openSelectDialog(String data) {
        try {
            JSONObject jsonObj = new JSONObject(data);
            int defaultSelect = jsonObj.getInt("defaultSelect");
            String itemsJson = jsonObj.getString("data");
            String title = jsonObj.getString("title");
            SelectDialog dialog = new SelectDialog(mContxt, itemsJson,
                    new SelectDialog.OnSelectListener() {
                        @Override
                        public void onSelect(int position) {
                            Message message = new Message();
                            message.what = 6;
                            // The callback gets the zero-based index the dialog reports. The page
                            // must map it back into its own "data" list.
                            message.obj = "javascript:nativeCore.selectDialogCallBack(" + position + ")";
                            webView.messageHandler.sendMessage(message);
                        }
                    }, title, defaultSelect);
            dialog.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void inputTwoTimeDialog(final String data) {
        try {
            JSONObject jsonObj = new JSONObject(data);
            // optInt turns every missing field into 0, so an empty object starts the dialog at
            // 00:00 to 00:00.
            int startHour = jsonObj.optInt("startHour");
            int startMin = jsonObj.optInt("startMin");

            int endHour = jsonObj.optInt("endHour");
            int endMin = jsonObj.optInt("endMin");

            int minInterval = jsonObj.optInt("minInterval");

            String title = "选择时间间隔";
            TimeRangeDialog dialog = new TimeRangeDialog(mContxt, startHour, startMin, endHour, endMin,
                    new TimeRangeDialog.TimeRangeListener() {
                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onConfirm(int startHour, int startMin, int endHour, int endMin) {

                            Message message = new Message();
                            message.what = 6;
                            // The four chosen values are sent as separate numeric arguments in
                            // start-then-end order, with no padding.
                            message.obj = "javascript:nativeCore.inputTwoTimeCallback(" + startHour + ", " + startMin + ", " + endHour + ", " + endMin + ")";
                            webView.messageHandler.sendMessage(message);
                        }
                    }, title);
            dialog.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void openDateSelectDialog(final String data) {
        AppLogger.log(tag, data);

        ((Activity) mContxt).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //关闭软件盘
                if (((Activity) mContxt).getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
                    if (((Activity) mContxt).getCurrentFocus() != null) {
                        ((InputMethodManager) mContxt
                                .getSystemService(Context.INPUT_METHOD_SERVICE))
                                .hideSoftInputFromWindow(((Activity) mContxt).getCurrentFocus().getWindowToken(),
                                        InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }

                try {
                    JSONObject jsonObj = new JSONObject(data);

                    // The s* fields are the first selectable day, e* the last and b* the initially
                    // selected day, all as one-based month and day numbers. Every field is
                    // required.
                    int sYear = jsonObj.getInt("sYear");
                    int sMonth = jsonObj.getInt("sMonth");
                    int sDay = jsonObj.getInt("sDay");

                    int eYear = jsonObj.getInt("eYear");
                    int eMonth = jsonObj.getInt("eMonth");
                    int eDay = jsonObj.getInt("eDay");

                    int bYear = jsonObj.getInt("bYear");
                    int bMonth = jsonObj.getInt("bMonth");
                    int bDay = jsonObj.getInt("bDay");

                    String title = jsonObj.optString("title", "");

                    final List<String> options1Items = new ArrayList<String>();
                    final List<List<String>> options2Items = new ArrayList<List<String>>();
                    final List<List<List<String>>> options3Items = new ArrayList<List<List<String>>>();

                    // Builds three linked lists for OptionsPicker: years, then months per year,
                    // then days per month. A nested index (y, m, d) refers to the same day in all
                    // three.
                    for (int i = sYear; i <= eYear; i++) {
                        options1Items.add(i + "年");
                        //起始边界处理

                        final List<String> monthItems = new ArrayList<String>();
                        final List<List<String>> monthDayItems = new ArrayList<List<String>>();

                        // The start year begins at sMonth and the end year stops at eMonth, and
                        // years in between span 1 to 12. If sYear equals eYear, both limits apply
                        // to the one year.
                        for (int j = i == sYear ? sMonth : 1; j <= (i == eYear ? eMonth : 12); j++) {
                            monthItems.add(j + "月");
                            List<String> dayItems = new ArrayList<String>();

                            //每月天数
                            int daysInMonth = 30;
                            if (j == 2) {
                                // Gregorian leap rule: divisible by 4 but not by 100, or divisible
                                // by 400. A century year not divisible by 400 therefore gets a
                                // February of 28 days.
                                if (i % 4 == 0
                                        && i % 100 != 0
                                        || i % 400 == 0) {
                                    daysInMonth = 29;
                                } else {
                                    daysInMonth = 28;
                                }
                            } else if (j == 1 || j == 3 || j == 5 || j == 7 || j == 8 || j == 10 || j == 12) {
                                daysInMonth = 31;
                            }

                            // Only the last month is truncated. With eDay set to 10, that month
                            // lists 1日 to 10日, and an eDay larger than the month length leaves the
                            // month whole.
                            if (i == eYear && j == eMonth) {
                                //截止边界处理
                                daysInMonth = daysInMonth > eDay ? eDay : daysInMonth;
                            }

                            // The first month starts at sDay. For example, sMonth 3 with sDay 15
                            // lists 15日 to 31日, so day index 0 there means the 15th.
                            for (int k = (i == sYear && j == sMonth) ? sDay : 1; k <= daysInMonth; k++) {
                                dayItems.add(k + "日");
                            }
                            monthDayItems.add(dayItems);
                        }

                        options2Items.add(monthItems);
                        options3Items.add(monthDayItems);
                    }

                    OptionsPicker pvOptions =
                            new OptionsPicker.Builder(mContxt,
                                    new OptionsPicker.OnSelectListener() {
                                        @Override
                                        public void onSelect(int option1, int option2, int option3, View v) {
                                            //返回的分别是三个级别的选中位置
                                            Message message = new Message();
                                            message.what = 6;
                                            // Indices are turned back into numbers by stripping
                                            // the 年, 月 and 日 suffixes from the display labels. The
                                            // page therefore receives plain numbers such as (2024,
                                            // 5, 9).
                                            message.obj = "javascript:nativeCore.openDateSelectDialogCallback(" +
                                                    options1Items.get(option1).replace("年", "") + ", " +
                                                    options2Items.get(option1).get(option2).replace("月", "") + ", " +
                                                    options3Items.get(option1).get(option2).get(option3).replace("日", "") +
                                                    ")";
                                            webView.messageHandler.sendMessage(message);

                                        }
                                    })

                                    .setSelection(bYear - sYear, bYear == sYear ? (bMonth - sMonth) : (bMonth - 1), bYear == sYear && bMonth == sMonth ? (bDay - sDay) : (bDay - 1))
                                    .setTitle(title).build();
                    // setLinkedOptions makes the month and day columns follow the selected year
                    // and month, which the three nested lists were shaped for.
                    pvOptions.setLinkedOptions(options1Items, options2Items, options3Items);
                    pvOptions.show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public void openTimeSelectionBox(final String data) {

        try {
            JSONObject jsonObj = new JSONObject(data);
            // Only the title is read from the page. The date range and the initial selection come
            // entirely from the device clock.
            String title = jsonObj.optString("title", "");

            ((Activity) mContxt).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //关闭软件盘
                    if (((Activity) mContxt).getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
                        if (((Activity) mContxt).getCurrentFocus() != null) {
                            ((InputMethodManager) mContxt
                                    .getSystemService(Context.INPUT_METHOD_SERVICE))
                                    .hideSoftInputFromWindow(((Activity) mContxt).getCurrentFocus().getWindowToken(),
                                            InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    }

                    //起始
                    long startDeltaMillis = -(1000L * 60 * 60 * 24 * 100);
                    //当前
                    int nowDeltaDay = 0;

                    final List<String> dateItems = new ArrayList<String>();
                    final List<String> hourItems = new ArrayList<String>();
                    final List<String> minuteItems = new ArrayList<String>();

                    // The clock is read once, and the same nowTime is used to build the labels and
                    // later to turn the picked indices back into a timestamp.
                    long nowTime = System.currentTimeMillis();
                    //日选择器
                    SimpleDateFormat sdf = new SimpleDateFormat("M月d日E");
                    // The list starts 100 days before now and covers 365 daily steps. Step 100
                    // lands exactly on nowTime again, so it is the one labelled 今日, and
                    // nowDeltaDay becomes 100.
                    long dayTime = nowTime + startDeltaMillis;
                    for (int i = 0; i < 365; i++) {
                        //今日处理
                        if (dayTime == nowTime) {
                            dateItems.add("今日");
                            nowDeltaDay = i;
                        } else {
                            dateItems.add(sdf.format(new Date(dayTime)));
                        }

                        // The day length is an int product that fits, at 86400000 milliseconds, so
                        // adding it to the long keeps each step exactly one day apart.
                        dayTime += 1000 * 60 * 60 * 24;
                    }

                    for (int i = 0; i < 24; i++) {
                        //时选择器
                        hourItems.add(i + "时");
                    }

                    for (int i = 0; i < 60; i++) {
                        //分选择器
                        minuteItems.add(i + "分");
                    }

                    //加 8 小时 ， 获取当前 时 ， 分
                    int nowMinuteOfDay = (int) ((nowTime + (1000 * 60 * 60 * 8)) % (1000 * 60 * 60 * 24) / 1000 / 60);
                    int nowHour = nowMinuteOfDay / 60;
                    int nowMinute = nowMinuteOfDay % 60;


                    OptionsPicker pvOptions =
                            new OptionsPicker.Builder(mContxt,
                                    new OptionsPicker.OnSelectListener() {
                                        @Override
                                        public void onSelect(int option1, int option2, int option3, View v) {
                                            //返回的分别是三个级别的选中位置
                                            int theDeltaMinutes = option1 * 1440;
                                            long theTime = (nowTime + startDeltaMillis + theDeltaMinutes * 1000L * 60);
                                            // Rounds down to the start of that day using the same
                                            // 8-hour offset as the initial selection. The chosen
                                            // hour and minute are then added in seconds, for
                                            // example 9 and 30 add 34200.
                                            long dayStart = theTime - ((theTime + 1000 * 60 * 60 * 8) % (1000 * 60 * 60 * 24));
                                            long finalTime = (dayStart / 1000 + (option2 * 60 * 60) + option3 * 60);

                                            Message message = new Message();
                                            message.what = 6;
                                            // The page receives a whole-second Unix timestamp, not
                                            // the indices.
                                            message.obj = "javascript:nativeCore.timeSelectionBoxCallBack(" + finalTime + ")";
                                            webView.messageHandler.sendMessage(message);

                                        }
                                    })
                                    .setSelection(nowDeltaDay, nowHour, nowMinute)
                                    .setTitle(title).build();
                    // setIndependentOptions keeps the three columns unlinked, so any hour and
                    // minute can pair with any day in the list.
                    pvOptions.setIndependentOptions(dateItems, hourItems, minuteItems);
                    pvOptions.show();

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 打开图片浏览器
     *
     * @param data 参数
     */
    @JavascriptInterface
    public void openPhotoBrowser(String data) {
        try {

            JSONObject jsonObj = new JSONObject(data);
            int defaultIndex = jsonObj.getInt("defaultIndex");
            JSONArray imgUrlArr = jsonObj.getJSONArray("imgUrlArr");
            // URLs are joined with a trailing "|" each, for example ["a","b"] gives "a|b|". An
            // empty array returns before any activity is opened, and the substring below trims the
            // last separator to give "a|b".
            String imgUrlString = "";
            for (int i = 0; i < imgUrlArr.length(); i++) {
                String value = imgUrlArr.getString(i);
                imgUrlString = imgUrlString + value + "|";
            }
            if (imgUrlString.length() == 0) {
                return;
            }
            imgUrlString = imgUrlString.substring(0, imgUrlString.length() - 1);

            Intent intent = new Intent(mContxt, PhotoBrowserActivity.class);
            intent.putExtra("defaultIndex", defaultIndex);
            intent.putExtra("imgUrlStrArr", imgUrlString);
            Message message = new Message();
            message.what = 7;
            message.obj = intent;
            webView.messageHandler.sendMessage(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void resetBottomWebHeight(final int height) {
        // Height changes reach the hosting screen only through onJsCmdByKeyValue, delivered as a
        // string value under a fixed key on the UI thread.
        if (onJsCmdByKeyValue != null) {
            ((Activity) mContxt).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onJsCmdByKeyValue.onPair("HYBJsObjCModel_resetBottomWebHeight", "" + height);
                }
            });
        }
    }

    @JavascriptInterface
    public void resetHeadWebHeight(final int height) {
        if (onJsCmdByKeyValue != null) {
            ((Activity) mContxt).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onJsCmdByKeyValue.onPair("HYBJsObjCModel_resetHeadWebHeight", "" + height);
                }
            });
        }
    }

    @JavascriptInterface
    public void setBarSecRightButton(final String text) {
        ((Activity) mContxt).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the Runnable runs, not when script calls, so a
                // listener registered in between is still used.
                BarRightListener listener = getHybWebView().getBarRightButtonSettingListener();
                if (listener != null) {
                    listener.setBarSecondRightButton(text);
                }
            }
        });
    }

    @JavascriptInterface
    public void setAndroidBackPressInterrupt(String boolValue) {
        Message message = new Message();
        message.what = 16;
        // Only the exact string "true" enables interception, and any other text, such as "TRUE" or
        // "1", disables it.
        message.obj = boolValue.equals("true");
        webView.messageHandler.sendMessage(message);
    }

    @JavascriptInterface
    public void androidInstallNewApk() {
        ((Activity) mContxt).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DownloadService.installApk(mContxt);
            }
        });
    }

    @JavascriptInterface
    public void androidGetCurrDownloadVersion() {

        // The downloaded version comes back as a float, so the page sees it in float text form,
        // for example 12.0 rather than 12.
        float downApkVersionCode = DownloadService.getDownloadedVersion(mContxt);
        AppLogger.log("androidGetCurrDownloadVersion", "androidGetCurrDownloadVersion=" + downApkVersionCode);

        Message msg = new Message();
        msg.what = 6;
        msg.obj = "javascript:nativeCore.androidGetCurrDownloadVersionCallback(" + downApkVersionCode + ")";
        webView.messageHandler.sendMessage(msg);
    }

    @JavascriptInterface
    public void androidTurnToWebsite(String websiteUrl) {
        Uri uri = Uri.parse(websiteUrl);
        // The URL is parsed without any check and wrapped in an ACTION_VIEW intent. Starting it is
        // left to the handler for code 15.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        Message msg = new Message();
        msg.what = 15;
        msg.obj = intent;
        webView.messageHandler.sendMessage(msg);
    }

    @JavascriptInterface
    public void closeWin(String data) {
        Message message = new Message();
        // The data string is forwarded unparsed under code 8, for the handler that closes the
        // window.
        message.what = 8;
        message.obj = data;
        webView.messageHandler.sendMessage(message);
    }

    @JavascriptInterface
    public String getImeiUuid() {
        // Returns TelephonyManager.getDeviceId directly to the page as the call's return value.
        TelephonyManager tm = (TelephonyManager) (mContxt.getSystemService(Context.TELEPHONY_SERVICE));
        return tm.getDeviceId();
    }

    @JavascriptInterface
    public void isShowWebOtherLoading(final String data) {

        ((Activity) mContxt).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObj = new JSONObject(data);
                    boolean isShow = jsonObj.getBoolean("isShow");
                    String msg = jsonObj.getString("msg");
                    if (isShow) {
                        // One LoadingDialog is created lazily and reused for all later calls.
                        // Hiding before it was ever shown is a no-op.
                        if (webOtherLoading == null) {
                            webOtherLoading = new LoadingDialog(mContxt);
                        }
                        // show runs before setMessage, so the text is applied to the already
                        // visible dialog. Any later call with isShow true replaces that message.
                        webOtherLoading.show();
                        webOtherLoading.setMessage(msg);
                    } else {
                        if (webOtherLoading != null) {
                            webOtherLoading.dismiss();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Public and declared after its only user; it holds the lazily created dialog between calls.
     */
    public LoadingDialog webOtherLoading;

    @JavascriptInterface
    public void androidDownloadApk(final String data) {

        try {
            final JSONObject jsonObj = new JSONObject(data);
            final String url = jsonObj.getString("url");
            final String download_apk_directory = jsonObj.getString("download_apk_directory");
            final String download_apk_name = jsonObj.getString("download_apk_name");
            final boolean isShowProcessDlg = jsonObj.getBoolean("isShowProcessDlg");
            // The directory and file name are joined and checked against external storage before
            // anything starts. A path that resolves outside is logged and the download is skipped.
            if (!isInsideExternalStorage(download_apk_directory + File.separator + download_apk_name)) {
                AppLogger.log("androidDownloadApk", "invalid download path");
                return;
            }
            ((Activity) mContxt).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(mContxt, DownloadService.class);
                    intent.putExtra("url", url);
                    AppLogger.log("url=", url);
                    // The directory is appended with no separator, so it is expected to begin with
                    // "/", in the same way isInsideExternalStorage builds its check.
                    intent.putExtra("SDCardPath",
                            Environment.getExternalStorageDirectory().getAbsolutePath() +
                                    download_apk_directory);
                    intent.putExtra("fileName", download_apk_name);
                    // Along with the URL, target folder and file name, the service gets the app
                    // icon id and whether to show a progress dialog.
                    intent.putExtra("iconId", AppPrefs.getAppIconId(mContxt));

                    intent.putExtra("isShowProcessDlg", isShowProcessDlg);

                    mContxt.startService(intent);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves the joined path with getCanonicalPath so that ".." parts and symbolic links are
     * folded before comparing. For example, "/Download/a.apk" stays inside, while "/../a.apk"
     * resolves above the base and returns false.
     */
    private boolean isInsideExternalStorage(String relativePath) {
        try {
            File baseDir = Environment.getExternalStorageDirectory();
            String base = baseDir.getCanonicalPath();
            String target = new File(baseDir.getAbsolutePath() + relativePath).getCanonicalPath();
            // Appending the separator stops a sibling such as "/storage/emulated/0x" from passing
            // as inside "/storage/emulated/0". Any IOException counts as outside.
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @JavascriptInterface
    public String getSystemVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    @JavascriptInterface
    public int getSystemBuildCode() {
        return android.os.Build.VERSION.SDK_INT;
    }

    @JavascriptInterface
    public String getDeviceModel() {
        return Build.MODEL;
    }

    @JavascriptInterface
    public String getSystemPlatform() {
        return "Android";
    }

    @JavascriptInterface
    public int getVersionNumber() {
        // Answers -1 when the package lookup fails, so the page can tell a failed lookup from a
        // real versionCode.
        PackageManager manager = mContxt.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(mContxt.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return -1;
        }
    }

    @JavascriptInterface
    public boolean isCanWriteSdcard() {
        boolean ret = false;
        try {
            // The timestamp suffix gives each probe its own file name and content, so a leftover
            // file from an earlier run cannot match by accident.
            String fileName = "t" + new Date().getTime();
            String fileContent = "FILE_CONTENT_" + new Date().getTime();
            FileOutputStream fos =
                    new FileOutputStream(Environment.getExternalStorageDirectory() + "/" + fileName);
            fos.write(fileContent.getBytes());
            fos.close();
            File f = new File(Environment.getExternalStorageDirectory(), fileName);
            BufferedReader reader = new BufferedReader(new FileReader(f));
            String line = "";
            StringBuffer sb = new StringBuffer();
            // readLine drops line breaks. The content is written without any, so a full round trip
            // reads back exactly the written text.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            // The probe file is deleted only when the read-back matches, and only then does the
            // result become true. Every exception path returns false.
            if (sb.toString().equals(fileContent)) {
                f.delete();
                ret = true;
            } else {
                ret = false;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            ret = false;
        } catch (IOException e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }
}
