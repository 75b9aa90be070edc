/*
 * Hosts one hybrid web page in an Activity. onCreate reads the url, title, optional header page
 * and input mode from the launching intent's extras, connects the action bar and a JS bridge to
 * the HybWebView, and loads the url. Page scripts drive the native bar through the callback
 * interfaces, and native taps, back presses and lifecycle changes go back to the page as
 * javascript: URLs calling nativeCore or phoneApp functions. Picked, captured, cropped or
 * folder-selected images return through onActivityResult, which crops, compresses or uploads them
 * with OkGo using the settings held on hybWebView. The temp files temp.jpg, temp1.jpg and
 * temp2.jpg in the external cache dir are shared between these steps.
 */
package com.solvelio.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solvelio.CusWidget.ActionbarBack;
import com.solvelio.CusWidget.SildingFinishLayout;
import com.solvelio.HybridCore.AppPrefs;
import com.solvelio.HybridCore.HyWebFrame;
import com.solvelio.HybridCore.HybWebView;
import com.solvelio.HybridCore.HybridJsBridge;
import com.solvelio.HybridCore.JsObjModelHelper;
import com.solvelio.R;
import com.solvelio.callback.ActionCallback;
import com.solvelio.callback.AndroidBackListener;
import com.solvelio.callback.BarTitleListener;
import com.solvelio.callback.BarRightListener;
import com.solvelio.callback.KeyValueCallback;
import com.solvelio.callback.StringCallback;
import com.solvelio.image.CompressUploader;
import com.solvelio.image.ImageCompressor;
import com.solvelio.image.VideoPicker;
import com.logutil.AppLogger;
import com.logutil.DensityUtil;
import com.logutil.FileUriHelper;
import com.logutil.PermissionManager;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.base.Request;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The same instance is registered as the main view's bar and back listeners and, through
 * onJsCmdByKeyValue, as key-value receiver for both the main and the header bridge.
 */
public class WebNormalActivity extends Activity implements AndroidBackListener, StringCallback, BarRightListener, BarTitleListener, KeyValueCallback {
    ActionbarBack actionBar;
    /**
     * Besides wrapping webView, it carries the per-request image settings (noEdit, cutScale,
     * quality, uploadUrl, httpParams, ignoreCompressLength) read when a picked image returns.
     */
    protected HybWebView hybWebView;
    protected WebView webView;
    HyWebFrame webFrame;
    /**
     * Created only when the intent supplies headPath and a positive androidHeight; otherwise null,
     * so every use checks it.
     */
    protected HyWebFrame headWebFrame;
    protected HybridJsBridge hybridCore;
    protected FinalBitmap imageLoader;

    ViewGroup contentLayout;

    private ImageView failLoadImage;

    private Context context;

    /**
     * Called before the failure image replaces the web frame; empty here so subclasses can react.
     */
    protected void onLoadFailed() {
    }

    /**
     * An overriding layout must still contain every view id looked up in onCreate, or those casts
     * and later calls fail.
     */
    protected void setLayout(int layout) {
        setContentView(layout);
    }

    /**
     * Shared by the left icon and the left text button; the page decides what a left tap does in
     * nativeCore.barLeftClick.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            webView.loadUrl("javascript:nativeCore.barLeftClick()");
        }
    };
    private View.OnClickListener rightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            webView.loadUrl("javascript:nativeCore.barRightClick()");
        }
    };
    private View.OnClickListener secondRightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            webView.loadUrl("javascript:nativeCore.setBarSecRightButtonCallback()");
        }
    };

    @Override
    public void setBarTitle(String title) {
        actionBar.setTitle(title);
        actionBar.titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.loadUrl("javascript:nativeCore.titleClick()");
            }
        });
    }

    @Override
    public void setBarRightButton(String titleBut) {
        // A value containing ".png" is an image path under the web root, e.g. "img/add.png" loads
        // from the web root plus "/img/add.png"; any other value becomes button text. Only one of
        // icon and text button stays visible.
        if (titleBut.contains(".png")) {
            actionBar.rightButton.setVisibility(View.GONE);
            actionBar.rightIcon.setVisibility(View.VISIBLE);
            imageLoader.display(actionBar.rightIcon, AppPrefs.getWebRoot(this) + "/" + titleBut);
            actionBar.rightIcon.setOnClickListener(rightClickListener);
        } else {
            actionBar.rightIcon.setVisibility(View.GONE);
            actionBar.rightButton.setVisibility(View.VISIBLE);
            actionBar.rightButton.setText(titleBut);
            actionBar.rightButton.setOnClickListener(rightClickListener);
        }
    }

    /**
     * 第二个按钮显示在右边,只显示图片
     *
     * @param titleBut
     */
    @Override
    public void setBarSecondRightButton(String titleBut) {
        // This slot has no text form, so a non-image value just hides the icon.
        if (titleBut.contains(".png")) {
            actionBar.rightSecondIcon.setVisibility(View.VISIBLE);
            imageLoader.display(actionBar.rightSecondIcon, AppPrefs.getWebRoot(this) + "/" + titleBut);
            actionBar.rightSecondIcon.setOnClickListener(secondRightClickListener);
        } else {
            actionBar.rightSecondIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResult(String titleBut) {
        if (titleBut.contains(".png")) {
            actionBar.leftIcon.setVisibility(View.VISIBLE);
            actionBar.leftButton.setVisibility(View.GONE);
            imageLoader.display(actionBar.leftIcon, AppPrefs.getWebRoot(this) + "/" + titleBut);
            actionBar.leftIcon.setOnClickListener(backClickListener);
        } else {
            actionBar.leftIcon.setVisibility(View.GONE);
            actionBar.leftButton.setVisibility(View.VISIBLE);
            actionBar.leftButton.setText(titleBut);
            actionBar.leftButton.setOnClickListener(backClickListener);
        }
    }

    @Override
    public void onPair(String key, String value) {
        // Only this key is handled; others are ignored. value is a height in dp, e.g. "50" sets
        // the header to dpToPx(50) pixels; a non-numeric value throws NumberFormatException, and
        // headWebFrame must exist.
        if (key.equals("HYBJsObjCModel_resetHeadWebHeight")) {
            int height = Integer.parseInt(value);
            headWebFrame.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) DensityUtil.dpToPx(height)));
        }
    }

    /**
     * js 是否拦截返回事件
     *
     * @param b true 拦截
     */
    @Override
    public void setJsBackPressEnabled(boolean b) {
        // While true, back presses go to the page and the activity is not finished.
        jsBackPressEnabled = b;
    }

    @Override
    public void onBackPressed() {
        if (jsBackPressEnabled) {
            webView.loadUrl("javascript:nativeCore.androidBackPressCallback()");
        } else {
            super.onBackPressed();
            this.overridePendingTransition(R.anim.back_left_in, R.anim.back_right_out);
        }
    }

    private boolean jsBackPressEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any findViewById below, since it installs the layout that holds those
        // views.
        setLayout(R.layout.activity_web_normal);
        context = this;
        imageLoader = FinalBitmap.create(this);
        SildingFinishLayout mSildingFinishLayout = (SildingFinishLayout) findViewById(R.id.sildingFinishLayout);
        mSildingFinishLayout.setOnSildingFinishListener(new SildingFinishLayout.OnSildingFinishListener() {
            @Override
            public void onFinish() {
                WebNormalActivity.this.finish();
            }
        });

        actionBar = (ActionbarBack) findViewById(R.id.actionbar);
        contentLayout = (ViewGroup) findViewById(R.id.lyContent);
        webFrame = (HyWebFrame) findViewById(R.id.hyWebFrame);
        failLoadImage = (ImageView) findViewById(R.id.ivFailLoad);
        // hybWebView is the same object as webFrame.webView, so settings read through either name
        // are identical.
        hybWebView = webFrame.webView;
        // The header is inserted into contentLayout, so that view has to be found first.
        initHeadFrame();
        initHybridCore();
        hybWebView.setProgressListener(actionBar);
        hybWebView.setBarRightButtonSettingListener(WebNormalActivity.this);
        hybWebView.setBarLeftButtonSettingListener(WebNormalActivity.this);
        hybWebView.setBarTitleButtonSettingListener(WebNormalActivity.this);
        hybWebView.setAndroidBackPress(WebNormalActivity.this);
        // webView is only set here; the click listeners, lifecycle hooks and upload callbacks all
        // load scripts into it.
        webView = hybWebView.getRefreshableView();
        // A failed load hides the frame and shows a tap-to-retry image. The retry installs a
        // finish listener that reveals the frame only if the failure image is still hidden, so a
        // second failure keeps the image on screen.
        hybWebView.setOnLoadUrlFailListener(new HybWebView.LoadUrlFailListener() {
            @Override
            public void onFail() {
                onLoadFailed();
                webFrame.setVisibility(View.GONE);
                failLoadImage.setVisibility(View.VISIBLE);
                failLoadImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        failLoadImage.setVisibility(View.GONE);
                        hybWebView.setWebLoadFinishListener(new ActionCallback() {
                            @Override
                            public void onDone() {
                                if (failLoadImage.getVisibility() == View.GONE) {
                                    webFrame.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                        // Retries the url from the original intent, not the page's current url.
                        webView.loadUrl(getIntent().getExtras().getString("url"));
                    }
                });
            }
        });

        AppLogger.log("loadUrl", "loadUrl=" + getIntent().getExtras().getString("url"));
        webView.loadUrl(getIntent().getExtras().getString("url"));

        String title = getIntent().getExtras().getString("title");
        actionBar.setTitle(title);
        // A missing or empty title hides the whole bar, including any buttons the page sets later.
        if (title == null || title.equals("")) {
            actionBar.setVisibility(View.GONE);
        }
        // Swipe-to-finish is always disabled here, so the listener above never fires from this
        // activity.
        mSildingFinishLayout.disabled = true;
        // inputMode is a WindowManager soft-input mode; without the extra it stays unspecified.
        getWindow().setSoftInputMode(getIntent().getExtras().getInt("inputMode", WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED));

        // INVISIBLE keeps the icon's space, so the bar layout does not shift.
        if (getIntent().getExtras().getBoolean("isHideBack", false)) {
            actionBar.leftIcon.setVisibility(View.INVISIBLE);
        }
        // Resets the "exit" flag in this shared preferences file; commit writes synchronously
        // before the page starts.
        SharedPreferences.Editor edit = getSharedPreferences("TabMainActivity_Exit", Context.MODE_PRIVATE).edit();
        edit.putBoolean("exit", false);
        edit.commit();
        AppLogger.log("WebNormalActivity", "WebNormalActivity onCreate---------");
    }

    protected void initHeadFrame() {
        String headUrl = getIntent().getExtras().getString("headPath");
        int height = getIntent().getExtras().getInt("androidHeight");
        // Both values are needed, e.g. headPath "head.html" with androidHeight 0 gives no header.
        if (!TextUtils.isEmpty(headUrl) && height > 0) {
            headWebFrame = new HyWebFrame(this);
            headWebFrame.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) DensityUtil.dpToPx(height)));
            // The header gets its own bridge but the same key-value receiver, so a script in
            // either view can resize the header.
            HybridJsBridge core = JsObjModelHelper.create(this);
            core.onJsCmdByKeyValue = this;
            headWebFrame.webView.initWebView(core, false);
            // Index 1 places the header after the first child of lyContent.
            contentLayout.addView(headWebFrame, 1);
            headWebFrame.webView.getRefreshableView().loadUrl(AppPrefs.getWebRoot(this) + "/" + headUrl);
        }
    }

    protected void initHybridCore() {
        hybridCore = JsObjModelHelper.create(this);
        hybridCore.onJsCmdByKeyValue = this;
        hybWebView.init(hybridCore);
    }

    @Override
    public void onDestroy() {
        // Web views are destroyed header first, then main; the bridge's loading dialog is
        // dismissed only if it exists and is showing.
        super.onDestroy();
        if (headWebFrame != null) {
            headWebFrame.webView.destroyWebView();
        }
        hybWebView.destroyWebView();
        if (null != hybridCore.webOtherLoading && hybridCore.webOtherLoading.isShowing()) {
            hybridCore.webOtherLoading.dismiss();
        }
        AppLogger.log("WebNormalActivity", "WebNormalActivity onDestroy");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (headWebFrame != null) {
            // Both pages are told the app is hidden; onResume sends the matching reshow call.
            headWebFrame.webView.getRefreshableView().loadUrl("javascript:phoneAppHide()");
        }
        webView.loadUrl("javascript:phoneAppHide()");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are forwarded to the PermissionManager singleton, which holds the pending
        // requests.
        PermissionManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (headWebFrame != null) {
            headWebFrame.webView.getRefreshableView().loadUrl("javascript:phoneAppReShow()");
        }
        webView.loadUrl("javascript:phoneAppReShow()");
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any non-OK result, such as a cancelled picker, is ignored for every request code.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_PICK_VIDEO:
                case VIDEO_PICKER_OK:
                    VideoPicker.getInstance().handlePickResult(this, data);
                    break;
                case REQUEST_CODE_PICK_IMAGE:
                    if (data == null) {
                        return;
                    }
                    // Cropping is skipped only when the page asked for no editing and no cut
                    // ratio; otherwise the image goes through cropImage and comes back as
                    // REQUEST_CODE_CROP_IMAGE.
                    if (hybWebView.noEdit && hybWebView.cutScale == 0) {
                        compressAndUpload(new File(getPathFromUri(data.getData())));
                    } else {
                        cropImage(new File(getPathFromUri(data.getData())));
                    }
                    break;
                case REQUEST_CODE_TAKE_PICTURE:
                    // The camera returns no data here; the capture is read from temp.jpg in the
                    // external cache dir.
                    if (hybWebView.noEdit && hybWebView.cutScale == 0) {
                        compressAndUpload(new File(getExternalCacheDir() + "/temp.jpg"));
                    } else {
                        cropImage(new File(getExternalCacheDir() + "/temp.jpg"));
                    }
                    break;
                case REQUEST_CODE_CROP_IMAGE:
                    if (data == null) {
                        data = new Intent(); // 裁剪界面不回结果 intent 时, 裁剪图已写入 temp2.jpg, 照常上传
                    }
                    File file;
                    // A bitmap returned in the "data" extra is compressed at hybWebView.quality
                    // into a new file; without it the crop output temp2.jpg set in cropImage is
                    // uploaded.
                    if (data != null && data.getExtras() != null && data.getExtras().getParcelable("data") != null) {
                        Bundle extras = data.getExtras();
                        if (extras == null) return;

                        Bitmap mBitmap = extras.getParcelable("data");
                        file = ImageCompressor.compressBitmapToFile(context, mBitmap, hybWebView.quality);
                    } else {
                        AppLogger.log("onActivityResult", "onActivityResult PHOTO_RESOULT");
                        file = new File(getExternalCacheDir() + "/temp2.jpg");
                    }
                    uploadImage(file);

                    break;
                case REQUEST_CODE_PICK_IMAGE_FOLDER:
                    if (data == null) {
                        return;
                    }
                    // The result is a JSON array string handed to CompressUploader with the same
                    // upload settings; a parse failure is only printed.
                    String result = data.getExtras().getString("SelectPhotoFolderResultKey");
                    try {
                        JSONArray jsonArray = new JSONArray(result);
                        CompressUploader uploader = new CompressUploader(this,
                                jsonArray,
                                hybWebView.quality,
                                hybWebView.uploadUrl,
                                hybWebView.httpParams,
                                hybWebView.messageHandler,
                                hybWebView.ignoreCompressLength);
                        uploader.start();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case REQUEST_CODE_OPEN_WINDOW:
                    if (data == null) {
                        return;
                    }
                    // RETURN_RESULT from the opened window goes to the page's close callback.
                    String returnResult = data.getExtras().getString("RETURN_RESULT");
                    hybWebView.callCloseCallback(returnResult);
                    break;
                default:
                    if (data == null) {
                        return;
                    }
                    // Unhandled codes that still carry data are shown as a toast with the code.
                    Toast.makeText(this, "未知返回=" + requestCode, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void uploadImage(File imageFile) {
        // The file is added to the params object held by hybWebView, so it is sent together with
        // whatever params the page put there.
        hybWebView.httpParams.put("file", imageFile);
        // tag(this) lets requests be cancelled by this activity as tag.
        OkGo.post(hybWebView.uploadUrl)
                .tag(this)
                .params(hybWebView.httpParams)
                .execute(new com.lzy.okgo.callback.StringCallback() {
                    @Override
                    public void onStart(Request<String, ? extends Request> request) {
                        webView.loadUrl("javascript:nativeCore.uploadImgStart()");
                    }

                    @Override
                    public void onSuccess(com.lzy.okgo.model.Response<String> response) {
                        String s = response.body(); // 拿到服务器返回的数据
                        AppLogger.log("上传结果onSuccess", s);
                        // The body is escaped because it is placed inside a single-quoted JS
                        // string argument.
                        webView.loadUrl("javascript:nativeCore.uploadImgSuccess('" + escapeJs(s) + "')");
                    }

                    @Override
                    public void onError(com.lzy.okgo.model.Response<String> response) {
                        webView.loadUrl("javascript:nativeCore.uploadImgFail()");
                    }
                });
    }

    /**
     * 转义后放入 js 单引号字符串
     */
    private static String escapeJs(String value) {
        // A null value returns null, which the concatenation then writes as the text null.
        if (value == null) {
            return null;
        }
        // Backslashes are replaced first so the escapes added afterwards are not doubled, e.g.
        // it's\n becomes it\'s\\n.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * 压缩+上传
     */
    private void compressAndUpload(final File file) {
        // onChecked(true) before the background work and onChecked(false) on the UI thread after
        // it, around the compression.
        webFrame.onChecked(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                File finalFile = file;
                // Compression runs only when quality is not 100 and the file is larger than
                // ignoreCompressLength bytes. The result is kept only if non-empty and smaller,
                // e.g. 2,000,000 bytes compressed to 400,000 uploads the compressed file; a larger
                // result keeps the original.
                if (webFrame.webView.quality != 100 && file.length() > webFrame.webView.ignoreCompressLength) {
                    File compress = ImageCompressor.compressFile(context, file, webFrame.webView.quality);
                    if (compress != null && compress.length() > 0 && compress.length() < file.length()) {
                        finalFile = compress;
                    }
                }
                final File toUpload = finalFile;
                // uploadImage runs on the UI thread because its callbacks call webView.loadUrl.
                WebNormalActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webFrame.onChecked(false);
                        uploadImage(toUpload);
                    }
                });
            }
        }).start();
    }

    /**
     * request code 拍照请求
     */
    private final int REQUEST_CODE_TAKE_PICTURE = 4661;
    /**
     * request code 相册选取请求
     */
    private final int REQUEST_CODE_PICK_IMAGE = 4662;
    /**
     * request code 裁剪图片
     */
    private final int REQUEST_CODE_CROP_IMAGE = 4663;
    /**
     * request code 选取文件夹时的界面
     */
    private final int REQUEST_CODE_PICK_IMAGE_FOLDER = 4664;
    /**
     * request code 选取视频界面
     */
    private final int REQUEST_CODE_PICK_VIDEO = 4665;

    /**
     * request code 添加视频界面
     */
    private final int VIDEO_PICKER_OK = 4672;
    /**
     * request code 页面打开的窗口(含扫一扫), 关闭时带回 RETURN_RESULT
     */
    private final int REQUEST_CODE_OPEN_WINDOW = 4660;

    /**
     * 裁剪图片, 结果写入 temp2.jpg
     * <p>
     * {@link #REQUEST_CODE_CROP_IMAGE}
     *
     * @param imageFile
     */
    public void cropImage(File imageFile) {
        // The source is passed as a Uri from FileUriHelper; the destination is a file Uri for
        // temp2.jpg.
        Uri imageUri = FileUriHelper.getUriForFile(this, imageFile);
        Uri destinationUri = Uri.fromFile(new File(getExternalCacheDir() + "/" + "temp2.jpg"));
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(imageUri, "image/*");
        intent.putExtra("crop", "true");
        // From Android N upward, write access to the destination is granted to every activity that
        // can handle the crop intent, plus read and write flags on the intent.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                grantUriPermission(packageName, destinationUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        // cutScale 0 gives a square 300 by 300 crop; otherwise width 600 and height 600 /
        // cutScale, e.g. cutScale 1.5 gives 600 by 400 with aspect 600:400.
        if (webFrame.webView.cutScale == 0) {

            intent.putExtra("outputX", 300);
            intent.putExtra("outputY", 300);
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
        } else {
            intent.putExtra("outputX", 600);
            intent.putExtra("outputY", (int) (600.0 / webFrame.webView.cutScale));
            intent.putExtra("aspectX", 600);
            intent.putExtra("aspectY", (int) (600.0 / webFrame.webView.cutScale));
        }
        intent.putExtra("noFaceDetection", true);

        // 图片格式
        intent.putExtra("outputFormat",
                Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, destinationUri);

        // With return-data false the crop is expected in EXTRA_OUTPUT; onActivityResult still
        // reads a "data" bitmap when one is returned.
        intent.putExtra("return-data", false);
        startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
    }

    private String getPathFromUri(Uri uri) {
        String path = null;
        // Asks the provider for the _data column; a null cursor falls back to the Uri's own path.
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);

        if (cursor == null) {
            path = uri.getPath();
        } else {
            try {
                int columnIndex = cursor.getColumnIndex("_data");
                if (cursor.moveToFirst() && columnIndex >= 0) {
                    path = cursor.getString(columnIndex);
                }
            } finally {
                cursor.close();
            }
        }
        if (path == null) {
            // 提供者不给文件路径(无 _data 列或无记录)时, 把内容读到缓存文件 temp1.jpg
            File copy = new File(getExternalCacheDir(), "temp1.jpg");
            // Kept as the result if the copy below fails with an IOException.
            path = uri.getPath();
            try {
                InputStream in = getContentResolver().openInputStream(uri);
                OutputStream out = new FileOutputStream(copy);
                try {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                    // Set only after the whole stream is copied, so a partial copy never replaces
                    // the fallback path.
                    path = copy.getPath();
                } finally {
                    out.close();
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Returns the provider path, the cached copy, the Uri path, or null if no branch produced
        // one.
        return path;
    }
}
