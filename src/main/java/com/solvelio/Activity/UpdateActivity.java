/*
 * Picks where the hybrid UI loads its pages from: a locally unpacked offline package, or a remote
 * page directory. onCreate builds every remote URL and local path from the subclass's abstract
 * getters. It then starts UpdateTask, which compares the remote version JSON with the local
 * version file, downloads and unpacks the package when needed, and returns an UpdateResult. Back
 * on the main thread, a successful result stores the isLocalWebRoot flag and the chosen path, then
 * calls launchMainPage. A failed result shows a blocking dialog that finishes the activity.
 * isLocalWebRoot is written by the background task and read on the main thread only after the task
 * has completed.
 */
package com.solvelio.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.Toast;

import com.solvelio.HybridCore.AppPrefs;
import com.solvelio.HybridCore.HybWebView;
import com.solvelio.R;
import com.logutil.AppLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EncodingUtils;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class UpdateActivity extends Activity {
    /**
     * Kept so the background task and the Toast runnables can reach this activity without an
     * outer-class reference.
     */
    private Context activityContext;
    private ImageView backgroundView;
    // 判断是否从local读取模板
    protected boolean isLocalWebRoot = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        // Every path field must be assigned before UpdateTask is started on the last line, because
        // the background thread reads them all.
        this.activityContext = this;
        // Remote addresses are formed as root plus "/" plus file name: a root R and a version file
        // name V give versionUrl R/V.
        this.baseDir = this.getRootPath();
        this.h5CacheDir = baseDir + "/HuaTi";
        this.startPage = this.getStartPage();
        this.versionUrl = baseDir + "/" + this.getVersionFileName();
        this.packageUrl = baseDir + "/" + this.getPackageFileName();
        this.hybridDir = this.getHybridDir();
        // The downloaded zip and the local version file share the remote file names but live under
        // the local hybrid directory.
        this.packageZipPath = this.hybridDir + "/" + this.getPackageFileName();
        this.versionFilePath = hybridDir + "/" + this.getVersionFileName();
        // The trailing slash matters: unzipPackage builds directory-entry paths by plain string
        // concatenation of this value and the entry name.
        unzipDir = hybridDir + "/upZip/";
        backgroundView = (ImageView) this.findViewById(R.id.ivBg);
        // AsyncTask runs checkAndDownload off the main thread and then delivers its result to
        // handleResult on the main thread.
        new UpdateTask().execute();
    }

    protected abstract String getRootPath();

    private String baseDir;// cdn根地址
    private String startPage;// cdn首页
    private String versionUrl;// cdn版本文件地址
    private String packageUrl;// cdn离线包地址
    private String h5CacheDir;// 本地不可用时使用的远程页面目录
    private String hybridDir;// 本地hybrid目录
    private String packageZipPath;// 下载的离线包地址
    private String unzipDir;// 解压后的路径
    private String versionFilePath;// 本地版本号文件

    protected abstract String getStartPage();

    protected abstract String getHybridDir();

    protected abstract String getVersionFileName();

    protected abstract String getPackageFileName();

    protected abstract void launchMainPage();

    /**
     * Every outcome of the update check is turned into one UpdateResult, so the main thread only
     * has to branch on success.
     */
    private class UpdateTask extends AsyncTask<Void, Integer, UpdateResult> {

        @Override
        protected UpdateResult doInBackground(Void... params) {
            return this.checkAndDownload(params);
        }

        @Override
        protected void onPostExecute(UpdateResult result) {
            this.handleResult(result);
        }

        /**
         * Returns a path result pointing at h5CacheDir (isLocalWebRoot false) when storage,
         * network version lookup or unzipping fails. It returns startPage (isLocalWebRoot true)
         * when a package was unpacked. It returns a failed result only when the package download
         * itself fails.
         */
        protected UpdateResult checkAndDownload(Void... params) {
            // 判断SD卡是否可用
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                UpdateActivity.this.showToast("sd卡不可用");
                UpdateActivity.this.isLocalWebRoot = false;
                // UpdateResult(String) marks success, so this fallback still launches the main
                // page, just against the remote directory.
                return new UpdateResult(UpdateActivity.this.h5CacheDir);
            }

            /**
             * 判断是否有/_hybrid文件夹,判断/upZip文件夹是否存在,
             */
            File hybridDir = new File(UpdateActivity.this.hybridDir);
            if (hybridDir.exists()) {
                AppLogger.log("_hybrid存在", "_hybrid存在，不需要创建");
            } else {
                hybridDir.mkdirs();
                AppLogger.log("_hybrid不存在", "_hybrid不存在，创建");
            }

            //避免相册显示hybrid中的HTML资源
            try {
                // createNewFile returns false rather than throwing when the marker already exists,
                // so repeated launches are harmless.
                File nomedia = new File(hybridDir, ".nomedia");
                nomedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            File upZipDir = new File(UpdateActivity.this.unzipDir);
            if (upZipDir.exists()) {
                AppLogger.log("upZip存在", "upZip存在，不需要创建");
            } else {
                upZipDir.mkdirs();
                AppLogger.log("upZip不存在", "upZip不存在，创建");
            }

            // readLocalVersion yields null when the local file is missing, so on a first run it
            // never equals a non-null remote version and a download follows.
            String remoteVersion = UpdateActivity.this.fetchRemoteVersion();
            String currentVersion = UpdateActivity.this.readLocalVersion();
            AppLogger.log("最新版本", "最新版本=" + remoteVersion);
            AppLogger.log("现在的版本", "现在的版本=" + currentVersion);

            // Null means the request did not return 200, or the response could not be parsed as
            // JSON with the expected keys.
            if (remoteVersion == null) {
                // 获取最新版本信息出错
                UpdateActivity.this.isLocalWebRoot = false;
                return new UpdateResult(UpdateActivity.this.h5CacheDir);
            } else {
                if (remoteVersion.equals("")) {
                    UpdateActivity.this.isLocalWebRoot = false;
                    return new UpdateResult(UpdateActivity.this.h5CacheDir);
                } else if (remoteVersion.equals(currentVersion)) {
                    /**
                     * 最新版本=当前版本
                     */
                    File zipFile = new File(UpdateActivity.this.packageZipPath);
                    // 判断本地是否存在离线包
                    if (zipFile.exists()) {
                        // When versions match, the existing zip is still unpacked from scratch
                        // into a freshly emptied directory on every launch. This keeps the
                        // unpacked tree identical to the package.
                        try {
                            // 删除解压的数据文件
                            UpdateActivity.this.deleteRecursively(new File(UpdateActivity.this.unzipDir));
                            // 重新创建数据目录
                            new File(UpdateActivity.this.unzipDir).mkdirs();
                            // 进行解压缩
                            UpdateActivity.this.unzipPackage(zipFile, UpdateActivity.this.unzipDir);
                        } catch (ZipException e) {
                            e.printStackTrace();
                            UpdateActivity.this.showToast("数据解压失败！");
                            UpdateActivity.this.isLocalWebRoot = false;
                            return new UpdateResult(UpdateActivity.this.h5CacheDir);
                        } catch (IOException e) {
                            e.printStackTrace();
                            UpdateActivity.this.showToast("sd卡写入数据失败！");
                            UpdateActivity.this.isLocalWebRoot = false;
                            return new UpdateResult(UpdateActivity.this.h5CacheDir);
                        }
                        // 解压缩成功
                        UpdateActivity.this.isLocalWebRoot = true;
                        return new UpdateResult(UpdateActivity.this.startPage);
                    }
                }

                /**
                 * 最新版本≠当前版本，或本地离线包不存在
                 */
                File zipFile;
                // Reached when the versions differ, or when they match but the zip is missing
                // locally.
                try {
                    // 下载数据包
                    zipFile = UpdateActivity.this.downloadFile(UpdateActivity.this.packageUrl, UpdateActivity.this.packageZipPath);
                    // downloadFile returns null for any non-200 status; this and a protocol error
                    // are the only paths that end in the error dialog.
                    if (zipFile == null) {
                        UpdateActivity.this.isLocalWebRoot = false;
                        return new UpdateResult(false, "下载最新数据包失败，请检测网络设置！");
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    UpdateActivity.this.isLocalWebRoot = false;
                    return new UpdateResult(false, "下载最新数据包失败，请检测网络设置！");
                } catch (IOException e) {
                    e.printStackTrace();
                    UpdateActivity.this.showToast("sd卡写入数据失败！");
                    UpdateActivity.this.isLocalWebRoot = false;
                    return new UpdateResult(UpdateActivity.this.h5CacheDir);
                }

                // The old unpacked tree is removed first, so files absent from the new package do
                // not linger.
                try {
                    // 删除解压的数据文件
                    UpdateActivity.this.deleteRecursively(new File(UpdateActivity.this.unzipDir));
                    // 重新创建数据目录
                    new File(UpdateActivity.this.unzipDir).mkdirs();
                    // 进行解压缩
                    UpdateActivity.this.unzipPackage(zipFile, UpdateActivity.this.unzipDir);
                } catch (ZipException e) {
                    e.printStackTrace();
                    UpdateActivity.this.showToast("数据解压失败！");
                    UpdateActivity.this.isLocalWebRoot = false;
                    return new UpdateResult(UpdateActivity.this.h5CacheDir);
                } catch (IOException e) {
                    e.printStackTrace();
                    UpdateActivity.this.showToast("sd卡写入数据失败！");
                    UpdateActivity.this.isLocalWebRoot = false;
                    return new UpdateResult(UpdateActivity.this.h5CacheDir);
                }

                // The version file is fetched only after the package is unpacked, so the local
                // version advances only once the package is in place. A failure here is just
                // logged. Because the versions still differ, the next launch downloads again.
                try {
                    //下载成功后则更新本地version文件
                    AppLogger.log("下载版本号文件", "下载版本号文件");
                    downloadFile(UpdateActivity.this.versionUrl, UpdateActivity.this.versionFilePath);
                } catch (ClientProtocolException e) {
                    AppLogger.log("下载版本号文件", "下载版本号文件ClientProtocolException");
                    e.printStackTrace();
                } catch (IOException e) {
                    AppLogger.log("下载版本号文件", "下载版本号文件IOException");
                    e.printStackTrace();
                }
                UpdateActivity.this.isLocalWebRoot = true;
                return new UpdateResult(UpdateActivity.this.startPage);
            }
        }

        protected void handleResult(UpdateResult result) {
            super.onPostExecute(result);

            if (result.success) {
                // commit writes synchronously, so the flag is persisted before launchMainPage
                // runs.
                SharedPreferences sp = UpdateActivity.this.getSharedPreferences(getResources().getString(R.string.hyb_preferences), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("isLocalWebRoot", UpdateActivity.this.isLocalWebRoot);
                editor.commit();

                // result.path is either startPage or h5CacheDir, depending on which branch of
                // checkAndDownload produced it.
                AppPrefs.saveWebRoot(UpdateActivity.this.activityContext, result.path);
                UpdateActivity.this.launchMainPage();
            } else {
                // The dialog cannot be cancelled, so its only button, which finishes the activity,
                // is the only way out.
                new AlertDialog.Builder(UpdateActivity.this).setTitle("提示").setCancelable(false).setMessage(result.message).setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UpdateActivity.this.finish();
                    }
                }).create().show();
            }
        }
    }


    /**
     * The single-argument constructor always means success with a path. The two-argument form
     * carries a message for the dialog and is only used with false.
     */
    private class UpdateResult {
        public boolean success = false;
        public String message = "";
        public String path = "";

        public UpdateResult(String path) {
            this.success = true;
            this.path = path;
        }

        public UpdateResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }

    }

    /**
     * Performs a GET on versionUrl and parses the body as JSON. As a side effect it sets
     * HybWebView.cacheVersion from "versionH5Cache" before reading "versionAndroid". Any non-200
     * status or exception yields null.
     */
    private String fetchRemoteVersion() {
        HttpGet getRequest = new HttpGet(versionUrl);
        try {
            HttpResponse getResponse = new DefaultHttpClient().execute(getRequest);
            if (HttpStatus.SC_OK == getResponse.getStatusLine().getStatusCode()) {
                String getResult = EntityUtils.toString(getResponse.getEntity());
                // EntityUtils.toString falls back to ISO-8859-1 when the response declares no
                // charset; taking the Latin-1 bytes back recovers the raw body so it can be
                // decoded as UTF-8.
                getResult = new String(getResult.getBytes("8859_1"), "UTF-8");
                JSONObject jsonObject = new JSONObject(getResult);
                HybWebView.cacheVersion = jsonObject.getString("versionH5Cache");
                return jsonObject.getString("versionAndroid");

            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the whole local version file in one buffer sized by available() and returns its
     * "versionAndroid" value. A missing file, read error or bad JSON gives null, which never
     * equals a fetched remote version.
     */
    private String readLocalVersion() {
        try {
            FileInputStream fis = new FileInputStream(this.versionFilePath);
            int length = fis.available();
            byte[] buffer = new byte[length];
            fis.read(buffer);
            String text = EncodingUtils.getString(buffer, "UTF-8");
            fis.close();
            JSONObject jsonObject = new JSONObject(text);
            return jsonObject.getString("versionAndroid");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Extracts every entry under rootDir and always returns 0. It throws ZipException as soon as
     * an entry would resolve outside rootDir; entries written before that point stay on disk.
     */
    public int unzipPackage(File zipFile, String rootDir) throws IOException {
        ZipFile zip = new ZipFile(zipFile);
        Enumeration<? extends ZipEntry> zipEntries = zip.entries();
        byte[] buffer = new byte[1024];
        while (zipEntries.hasMoreElements()) {
            ZipEntry entry = zipEntries.nextElement();
            // Entry names are reinterpreted as GB2312 by recovering their bytes through
            // ISO-8859-1, the same conversion resolveEntryFile applies per path segment.
            String decodedName = new String(entry.getName().getBytes("8859_1"), "GB2312");
            // Example: with rootDir "/h/upZip/", an entry "../x" resolves to "/h/x", fails the
            // check and aborts extraction.
            if (!this.isInsideDir(new File(rootDir), new File(rootDir, decodedName))) {
                zip.close();
                throw new ZipException("Invalid zip entry: " + entry.getName());
            }
            if (entry.isDirectory()) {
                String entryName = rootDir + entry.getName();
                entryName = new String(entryName.getBytes("8859_1"), "GB2312");
                new File(entryName).mkdir();
                continue;
            }
            // File entries go through resolveEntryFile, which creates missing parent directories,
            // so a file still extracts when its directory entry is absent or comes later.
            File file = this.resolveEntryFile(rootDir, entry.getName());
            OutputStream fo = new BufferedOutputStream(new FileOutputStream(file));
            InputStream isInput = new BufferedInputStream(zip.getInputStream(entry));
            int read = 0;

            // Copies in 1024-byte chunks until read returns -1.
            while ((read = isInput.read(buffer, 0, 1024)) != -1) {
                fo.write(buffer, 0, read);
            }
            isInput.close();
            fo.close();
        }
        zip.close();
        return 0;
    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved before the
     * comparison.
     */
    private boolean isInsideDir(File baseDir, File target) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // Appending the separator stops a sibling such as "/h/upZipX" from matching base
        // "/h/upZip"; the base itself is accepted by the equals test.
        return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
    }

    /**
     * Splits the entry name on "/", decodes each segment, creates every segment but the last as
     * directories, and returns the file for the last one. Example: "css/a/b.css" creates
     * rootDir/css/a and returns rootDir/css/a/b.css.
     */
    public static File resolveEntryFile(String rootDir, String entryName) {
        // 根据压缩包条目名解析目标文件，必要时创建父目录
        String entrys[] = entryName.split("/");
        File downloadDir = new File(rootDir);
        // split drops trailing empty strings, so a name made only of slashes gives length 0 and
        // the root directory itself is returned.
        if (entrys.length > 0) {
            for (int i = 0; i < entrys.length - 1; i++) {
                String entry = entrys[i];
                try {
                    entry = new String(entry.getBytes("8859_1"), "GB2312");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                downloadDir = new File(downloadDir, entry);
            }
            if (!downloadDir.exists()) {
                downloadDir.mkdirs();
            }
            String lastEntry = entrys[entrys.length - 1];
            try {
                lastEntry = new String(lastEntry.getBytes("8859_1"), "GB2312");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return new File(downloadDir, lastEntry);
        }
        return downloadDir;
    }


    // 后台线程不能直接弹 Toast, 交给主线程
    private void showToast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activityContext, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Deletes children before their directory, since File.delete fails on a non-empty directory. A
     * path that is neither a file nor a directory, for example one that does not exist, is left
     * alone, and delete results are ignored.
     */
    public void deleteRecursively(File file) {
        if (file.isFile()) {
            file.delete();
        } else if (file.isDirectory()) {
            File files[] = file.listFiles();
            // listFiles returns null on an I/O error; the directory is then deleted directly
            // without recursing.
            if (files == null || files.length == 0) {
                file.delete();
            } else {
                for (int i = 0; i < files.length; i++) {
                    this.deleteRecursively(files[i]);
                }
                file.delete();
            }
        }
    }

    /**
     * 下载文件
     *
     * @param path     下载地址
     * @param fileName 保存的本地路径
     * @throws IOException
     * @throws ClientProtocolException
     */
    public File downloadFile(String path, String fileName) throws ClientProtocolException, IOException {
        // Streams the response body in 10 KB chunks into fileName, overwriting any existing file.
        // It returns that file on 200 and null for any other status. The finally block closes both
        // streams even when a write throws.
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet get = new HttpGet(path);

        HttpResponse response = httpClient.execute(get);
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            HttpEntity entity = response.getEntity();
            InputStream is = entity.getContent();
            File saveFile = new File(fileName);
            FileOutputStream fos = new FileOutputStream(saveFile);
            try {
                byte[] data = new byte[1024 * 10];
                int len = 0;
                while ((len = is.read(data)) != -1) {
                    AppLogger.log("downloading", "downloading:" + len);
                    fos.write(data, 0, len);
                }
                fos.flush();
            } finally {
                fos.close();
                is.close();
            }

            return saveFile;
        } else {
            return null;
        }

    }


}
