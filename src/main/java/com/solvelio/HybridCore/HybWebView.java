/*
 * A pull-to-refresh WebView that hosts an H5 page together with a JavaScript bridge. initWebView
 * attaches the bridge as NativeObj, sets up caching and registers a broadcast receiver, and
 * destroyWebView later undoes that registration. Bridge requests arrive as what-codes on
 * messageHandler, which performs the UI work: refresh control, navigation, photo capture and title
 * bar updates. The web and chrome clients report page finish, load errors and progress to optional
 * host listeners. Native-to-page calls go the other way through javascript: URLs, with string
 * arguments escaped by escapeJs.
 */
package com.solvelio.HybridCore;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.handmark.pulltorefresh.library.internal.LoadingLayout;
import com.handmark.pulltorefresh.library.internal.MyLoadingLayout;
import com.solvelio.R;
import com.solvelio.callback.ActionCallback;
import com.solvelio.callback.AndroidBackListener;
import com.solvelio.callback.BarTitleListener;
import com.solvelio.callback.BarRightListener;
import com.solvelio.callback.BooleanCallback;
import com.solvelio.callback.IntCallback;
import com.solvelio.callback.StringCallback;
import com.logutil.AppLogger;
import com.logutil.FileUriHelper;
import com.logutil.LogConfigurator;
import com.logutil.PermissionManager;
import com.lzy.okgo.model.HttpParams;

import java.io.File;
import java.net.URLDecoder;

/**
 * 混合浏览器
 */

public class HybWebView extends PullToRefreshWebView {
    /**
     * Must be set before initWebView to control cache clearing. null skips the check, an empty
     * string clears on every init, and any other value clears only when it differs from the
     * version saved under webH5Version. Because the field is static, it applies to every instance.
     */
    public static String cacheVersion;                      //H5缓存版本号
    public HttpParams httpParams;
    public String uploadUrl;
    public boolean noEdit = true;
    public int quality = 100;
    public int ignoreCompressLength = 0;
    public double cutScale = 0;
    private WebView webView;
    private BooleanCallback webLoadingListener;
    private BarTitleListener barTitleListener;
    private StringCallback barLeftListener;
    private BarRightListener barRightListener;
    private AndroidBackListener androidBackListener;
    private NewMessageReceiver messageReceiver;
    private LoadUrlFailListener loadUrlFailListener;
    private IntCallback progressListener;
    private ActionCallback loadFinishListener;

    //处理来自JS桥接的界面操作
    public Handler messageHandler = new Handler() {
        // The Handler is built with no Looper argument, so it runs on the thread that created the
        // view. Messages sent from other threads, such as the one running JavaScript interface
        // calls, therefore do their UI work on that thread. Codes 0 and 2 start and end the
        // refresh spinner.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    HybWebView.this.setRefreshing(true);
                    break;
                case 2:
                    HybWebView.this.onRefreshComplete();
                    break;
                // Pulling starts out DISABLED in initWebView. Codes 3 and 4 are how it gets turned
                // on, for pull-down only or for both directions.
                case 3:
                    setMode(Mode.PULL_FROM_START);
                    break;
                case 4:
                    setMode(Mode.BOTH);
                    break;
                case 5:
                    setMode(Mode.DISABLED);
                    break;
                case 6:
                    if (msg.obj != null) {
                        webView.loadUrl(msg.obj.toString());
                    }
                    break;
                // msg.obj must be an Intent. From an Activity it is started for result with
                // request code 4660 and a slide transition, and the break inside the if stops the
                // Intent from also being started below. From any other context it starts without a
                // result.
                case 7: {
                    Intent intent = (Intent) msg.obj;
                    if (getContext() instanceof Activity) {
                        ((Activity) getContext()).startActivityForResult(intent, 4660);
                        ((Activity) getContext()).overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
                        break;
                    }
                    getContext().startActivity(intent);
                    break;
                }
                // Destroys the WebView first. If msg.obj is present, its text is returned as the
                // RETURN_RESULT extra with RESULT_OK, and then the Activity finishes with a back
                // transition. This code requires the context to be an Activity.
                case 8:
                    try {
                        webView.destroy();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (msg.obj != null) {
                        Intent intent = new Intent();
                        intent.putExtra("RETURN_RESULT", msg.obj.toString());
                        ((Activity) getContext()).setResult(Activity.RESULT_OK, intent);
                    }
                    ((Activity) getContext()).finish();
                    ((Activity) getContext()).overridePendingTransition(R.anim.back_left_in, R.anim.back_right_out);
                    break;
                // For codes 9 and 16, msg.obj must be a Boolean. For codes 10, 13 and 14 it must
                // be non-null, but only while the matching listener is set.
                case 9:
                    if (webLoadingListener != null) {
                        webLoadingListener.onChecked((Boolean) msg.obj);
                    }
                    break;
                case 10:
                    if (barRightListener != null) {
                        barRightListener.setBarRightButton(msg.obj.toString());
                    }
                    break;
                // Once camera and storage permission are granted, the camera starts with request
                // code 4661 and writes the photo to temp.jpg in the external cache dir. This code
                // acts only inside onGranted.
                case 11: {
                    //拍照
                    String[] permiss = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    PermissionManager.getInstance().requestPermissions((Activity) getContext(), permiss, new PermissionManager.PermissionCallback() {
                        @Override
                        public void onGranted() {
                            Uri uri = FileUriHelper.getUriForFile(getContext(), new File(getContext().getExternalCacheDir(), "temp.jpg"));
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // On versions above M, the camera app is granted read access to the
                            // file URI.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                            ((Activity) getContext()).startActivityForResult(intent, 4661);
                        }
                    });
                    break;
                }
                // Once storage permission is granted, the image picker opens with request code
                // 4662.
                case 12: {
                    //从相册选择图片
                    String[] permiss = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    PermissionManager.getInstance().requestPermissions((Activity) getContext(), permiss, new PermissionManager.PermissionCallback() {
                        @Override
                        public void onGranted() {
                            Intent intent = new Intent(Intent.ACTION_PICK, null);
                            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                            ((Activity) getContext()).startActivityForResult(intent, 4662);
                        }
                    });
                    break;
                }
                case 13:
                    if (barLeftListener != null) {
                        barLeftListener.onResult(msg.obj.toString());
                    }
                    break;
                case 14:
                    if (barTitleListener != null) {
                        barTitleListener.setBarTitle(msg.obj.toString());
                    }
                    break;
                // Unlike code 7, this starts the Intent without requesting a result and without a
                // transition.
                case 15:
                    getContext().startActivity((Intent) msg.obj);
                    break;
                case 16:
                    if (androidBackListener != null) {
                        androidBackListener.setJsBackPressEnabled((Boolean) msg.obj);
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public HybWebView(Context context) {
        super(context);
    }

    public HybWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces the default header and footer shown while pulling with MyLoadingLayout.
     */
    @Override
    protected LoadingLayout createLoadingLayout(Context context, Mode mode, TypedArray attrs) {
        return new MyLoadingLayout(context, mode, getPullToRefreshScrollDirection(), attrs);
    }


    @SuppressLint("NewApi")
    public void init(final HybridJsBridge bridge) {
        initWebView(bridge, true);
    }


    /**
     * webView is assigned only here, so this must run before any other method that uses it. The
     * bridge receives a back-reference to this view first.
     */
    public void initWebView(final HybridJsBridge bridge, boolean checkVersion) {
        bridge.setHybWebView(this);
        webView = getRefreshableView();

        // Each pull hands control to the page's nativeCore callbacks. The page ends the spinner
        // with code 2, or it ends when a page finishes loading.
        setMode(Mode.DISABLED);
        setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<WebView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<WebView> refreshView) {
                webView.loadUrl("javascript:nativeCore.pullStartCallBack()");
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<WebView> refreshView) {
                webView.loadUrl("javascript:nativeCore.pullEndCallBack()");
            }
        });

        // Example: if webH5Version holds "1.2" and cacheVersion is "1.3", the caches are cleared
        // and "1.3" is saved. The next init with "1.3" then skips clearing.
        String webH5Version = getContext().getSharedPreferences(getResources().getString(R.string.hyb_preferences),
                Context.MODE_PRIVATE).getString("webH5Version", "");
        if (checkVersion && cacheVersion != null && (cacheVersion.equals("") || !cacheVersion.equals(webH5Version))) {
            AppLogger.info("HybWebView", "HybWebView=确实要清除缓存");
            clearCache();
            SharedPreferences.Editor edit = getContext().getSharedPreferences(getResources().getString(R.string.hyb_preferences), Activity.MODE_PRIVATE).edit();
            edit.putString("webH5Version", cacheVersion);
            edit.commit();
        } else {
            AppLogger.info("HybWebView", "HybWebView=不需要清除缓存，versionH5Cache=" + cacheVersion + "，webH5Version=" + webH5Version);
        }

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true); //打开本地缓存功能
        String databasePath = getContext().getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setAppCacheEnabled(true);
        String dir = getContext().getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
        webView.getSettings().setAppCachePath(dir);
        // Cached copies are used even when stale. Clearing on a version change is therefore the
        // way new H5 files get picked up.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // 1024 * 1024 * 8 = 8,388,608 bytes, which is 8 MB.
        webView.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
        webView.getSettings().setAllowFileAccess(true);
        // Page scripts reach the bridge as window.NativeObj.
        webView.addJavascriptInterface(bridge, "NativeObj");     //注入JS桥接对象

        webView.setWebViewClient(new HybWebViewClient());
        webView.setWebChromeClient(new HybWebChromeClient());
        // Puts an empty document in the view before any URL is loaded.
        webView.loadData("", "text/html", "UTF-8");

        //接收广播的
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solvelio.HybridCore.HybWebView.BROAD_CAST_ACTION");
        messageReceiver = new NewMessageReceiver();
        // Only senders holding this package's .permission.BOARD_CAST permission can deliver to the
        // receiver, and NewMessageReceiver also checks the packageName extra. destroyWebView must
        // unregister it.
        getContext().registerReceiver(messageReceiver, filter, getContext().getPackageName() + ".permission.BOARD_CAST", null);
    }


    /**
     * Children are deleted before their directory because File.delete only removes empty
     * directories. A path that does not exist is only logged.
     */
    public void deleteRecursively(File file) {
        AppLogger.debug("HybWebView", "delete file path=" + file.getAbsolutePath());
        if (file.exists()) {
            if (file.isFile()) {
                AppLogger.info("HybWebView", "HybWebView应该删除的文件=" + file.getName());
                file.delete();
            } else if (file.isDirectory()) {
                File[] childFiles = file.listFiles();
                for (int i = 0; i < childFiles.length; i++) {
                    deleteRecursively(childFiles[i]);
                }
            }

            AppLogger.info("HybWebView", "HybWebView应该删除的文件=" + file.getName());
            file.delete();
        } else {
            AppLogger.info("HybWebView", "delete file no exists " + file.getAbsolutePath());
        }
    }

    /**
     * Calls nativeCore.closeCallBack in the page with result as a single-quoted string. escapeJs
     * stops quotes or line breaks inside result from ending that string early.
     */
    public void callCloseCallback(String result) {
        webView.loadUrl("javascript:nativeCore.closeCallBack('" + escapeJs(result) + "')");
    }

    public BarRightListener getBarRightButtonSettingListener() {
        return barRightListener;
    }



    /**
     * Each step has its own try, so one failure does not stop the rest. The steps delete two
     * WebView database files, the app cache dir set in initWebView and the webviewCache folder,
     * and finally clear the WebView's own cache including disk files. webView must already be set
     * by initWebView.
     */
    public void clearCache() {
        net.tsz.afinal.a_2.a(getContext()).a();

        try {
            getContext().deleteDatabase("webview.db");
            getContext().deleteDatabase("webviewCache.db");
        } catch (Exception e) {
            e.printStackTrace();
        }

        //cache清理
        try {
            File appCacheDir = new File(getContext().getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath());
            AppLogger.info("HybWebView", "appCacheDir path=" + appCacheDir.getAbsolutePath());
            if (appCacheDir.exists()) {
                deleteRecursively(appCacheDir);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            File webviewCacheDir = new File(getContext().getCacheDir().getAbsolutePath() + "/webviewCache");
            AppLogger.info("HybWebView", "webviewCacheDir path=" + webviewCacheDir.getAbsolutePath());
            if (webviewCacheDir.exists()) {
                deleteRecursively(webviewCacheDir);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        webView.clearCache(true);

    }

    /**
     * unregisterReceiver throws IllegalArgumentException if this runs without a prior initWebView
     * or runs twice.
     */
    public void destroyWebView() {
        try {
            webView.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        getContext().unregisterReceiver(messageReceiver);
    }


    //用来设置安卓返回键点击的监听
    public void setAndroidBackPress(AndroidBackListener listener) {
        this.androidBackListener = listener;
    }


    //设置导航条左边按钮监听
    public void setBarLeftButtonSettingListener(StringCallback barLeftListener) {
        this.barLeftListener = barLeftListener;
    }


    //设置导航条右边按钮监听
    public void setBarRightButtonSettingListener(BarRightListener barRightListener) {
        this.barRightListener = barRightListener;
    }

    //设置导航条标题按钮监听
    public void setBarTitleButtonSettingListener(BarTitleListener barTitleListener) {
        this.barTitleListener = barTitleListener;
    }


    //设置页面加载失败监听
    public void setOnLoadUrlFailListener(LoadUrlFailListener l) {
        this.loadUrlFailListener = l;
    }


    //设置进度条监听
    public void setProgressListener(IntCallback listener) {
        this.progressListener = listener;
    }



    //WEB页面加载结束
    public void setWebLoadFinishListener(ActionCallback listener) {
        this.loadFinishListener = listener;
    }


    //WEB页面加载页面加载失败
    public interface LoadUrlFailListener {
        void onFail();
    }


    //Loading 监听
    public void setWebLoadingListener(BooleanCallback webLoadingListener) {
        this.webLoadingListener = webLoadingListener;
    }


    private class HybWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            onRefreshComplete();
            webView.loadUrl("javascript:phoneAppInit()");
            if (loadFinishListener != null) {
                loadFinishListener.onDone();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (loadUrlFailListener != null) {
                loadUrlFailListener.onFail();
            }
        }


        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();
        }

        /**
         * tel: links request CALL_PHONE and, once it is granted, place the call directly.
         * Returning true keeps the WebView from navigating, and reload redraws the current page.
         * Other URLs return false, so the WebView loads them itself. If URL decoding throws, the
         * URL is instead loaded explicitly and true is returned.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("tel:")) {
                final Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
                String[] permiss = new String[]{Manifest.permission.CALL_PHONE};

                PermissionManager.getInstance().requestPermissions((Activity) getContext(), permiss, new PermissionManager.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        AppLogger.info("-----------", "--------------");
                        getContext().startActivity(intent);
                    }
                });
                view.reload();
                return true;
            }
            try {
                AppLogger.info("UMHybrid", "shouldOverrideUrlLoading url:" + url);
                URLDecoder.decode(url, "UTF-8");
                if (url.startsWith("umanalytics")) {
                }
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                view.loadUrl(url);
                return true;
            }
        }
    }


    public class HybWebChromeClient extends WebChromeClient {


        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return super.onConsoleMessage(consoleMessage);
        }


        /**
         * Forwards each progress value, from 0 to 100, to progressListener.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (progressListener != null) {
                progressListener.onCount(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }
    }

    // 转义后可安全放入单引号包围的JS字符串
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first, so the backslashes added for quotes and line breaks are
        // not doubled again. For example, it's becomes it\'s and a\b becomes a\\b. A null input
        // returns null, which callers concatenate as the text null.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Relays app broadcasts into the page. When the packageName extra matches this app, the key
     * and value extras are passed to the page's notifyNewMessage; otherwise both package names are
     * only logged.
     */
    private class NewMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String fromApp = intent.getStringExtra("packageName");
            String myApp = LogConfigurator.getPackageName(getContext());
            // A missing packageName extra is null, which fails this match.
            if (myApp.equals(fromApp)) {
                String key = intent.getStringExtra("key");
                String value = intent.getStringExtra("value");
                AppLogger.info("BroadCastWebView", "BroadCastWebView key=" + key + ", value=" + value);
                webView.loadUrl("javascript:notifyNewMessage('" + escapeJs(key) + "', '" + escapeJs(value) + "')");
            } else {
                AppLogger.info("BroadCastWebView", "BroadCastWebView fromApp=" + fromApp + ", myApp=" + myApp);
            }

        }
    }
}
