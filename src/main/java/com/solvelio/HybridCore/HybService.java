/*
 * Downloads a zipped bundle, replaces an unpack folder with its contents, then downloads a version
 * file. onStartCommand copies the URLs and paths from the intent extras into fields, then starts
 * UpdateTask. After a 15-second delay, the task unpacks into a sibling folder and swaps that
 * folder in only after extraction succeeds. onPostExecute stops the service whichever way the task
 * ends. A null intent, which the system passes when it restarts a sticky service, sets isBreak so
 * the task only waits one second before stopping.
 */
package com.solvelio.HybridCore;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.logutil.LogUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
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

public class HybService extends Service {
	private String downloadUrl;
	private String zipFullName;
	private String unzipPath;
	private String versionUrl;
	private String versionFilePath;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.log("HybService", "HybService onDestroy");
    }

	/**
	 * 是否正在运行
	 */
	private boolean running = false;
	/**
	 * Written by onStartCommand before the task starts, and read by the task in the background.
	 */
	private boolean isBreak = false;
	private class UpdateTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			if (isBreak) {
				try {// 等待
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return null;
			}
			// 已在运行就不用再次启动了
			if (running) {
				return null;
			}

			running = true;

			try {
				LogUtil.log("HybService", "HybService doInBackground sleep");
				try {
					Thread.sleep(
							15 * 1000);
				} catch (InterruptedException e) {
						e.printStackTrace();
				}
				File tempFile=downloadFile(downloadUrl, zipFullName);
				// A null file means the server did not answer 200, so the existing unpacked
				// content is left in place.
				if(tempFile==null){
					return null;
				}

				// 先解压到旁边的目录，成功后再替换旧内容
				File fresh = new File(new File(unzipPath).getPath() + "_new");
				try {
					deleteRecursively(fresh);
					fresh.mkdirs();
					unzipFile(tempFile, fresh.getPath() + "/");
					deleteRecursively(new File(unzipPath));
					fresh.renameTo(new File(unzipPath));
                } catch (ZipException e1) {
                    e1.printStackTrace();
                    return null;
                } catch (IOException e1) {
					e1.printStackTrace();
					return null;
				}
                
                try {
                    LogUtil.log("下载版本号文件", "HybridActivity 下载版本号文件");
                    // The returned file is ignored; any failure here is only logged, and the
                    // unpacked content stays swapped.
                    downloadFile(versionUrl, versionFilePath);
                } catch (ClientProtocolException e) {
                    LogUtil.log("下载版本号文件", "HybridActivity 下载版本号文件ClientProtocolException");
                    e.printStackTrace();
                } catch (IOException e) {
                    LogUtil.log("下载版本号文件", "HybridActivity 下载版本号文件IOException");
                    e.printStackTrace();
                }
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			stopSelf();
		}
	}

    /**
     * @return The downloaded file, or null if the server did not answer 200.
     */
    public File downloadFile(String requestURL, String fullName) throws ClientProtocolException, IOException {
    	HttpClient httpClient = new DefaultHttpClient();
		// 封装成HttpGet对象
		HttpGet httpGet = new HttpGet(requestURL);
		// 得到响应
		HttpResponse response = httpClient.execute(httpGet);
		File f = null;
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			// 通过链接获取流
			HttpEntity httpEntity = response.getEntity();
			InputStream is = httpEntity.getContent();

			f = new File(fullName);
			FileOutputStream fos = new FileOutputStream(f);

			int length = 0, unit = 1024 * 10;
			long down = 0;
			byte[] buffer = new byte[unit];
			while ((length = is.read(buffer)) != -1) {
				fos.write(buffer, 0, length);
				down += length;
				LogUtil.log("downloadFile", "downloadFile=" + down + ", all=" + httpEntity.getContentLength());
			}
			fos.flush();
			fos.close();
			is.close();
		}
		return f;
    }

    /**
     * folder is joined to entry names by plain concatenation, so it must end with a separator.
     * Every entry is checked for parent segments before anything is written for it. Directory
     * entries are created with a non-recursive mkdir, and files get their parent folders from
     * resolveZipEntryFile. Returns 0 whenever it returns.
     */
    public int unzipFile(File zipfile, String folder) throws IOException {
        ZipFile zfile = new ZipFile(zipfile);
        Enumeration<? extends ZipEntry> zList = zfile.entries();
        ZipEntry ze = null;
        byte[] buf = new byte[1024];
		while (zList.hasMoreElements()) {
			ze = zList.nextElement();
			if (hasParentSegment(ze.getName())) {
				zfile.close();
				throw new ZipException("Invalid zip entry: " + ze.getName());
			}
			if (ze.isDirectory()) {
				LogUtil.log("upZipFile", "upZipFile ze.getName() = " + ze.getName());
				String str = folder + ze.getName();
				// Re-reads the name's ISO-8859-1 bytes as GB2312, the same decoding
				// resolveZipEntryFile applies to each path segment.
				str = new String(str.getBytes("8859_1"), "GB2312");
				LogUtil.log("upZipFile", "upZipFile str = " + str);
				File dir = new File(str);
				dir.mkdir();
				continue;
			}
			LogUtil.log("upZipFile", "upZipFile ze.getName() = " + ze.getName());
			OutputStream os = new BufferedOutputStream(new FileOutputStream(resolveZipEntryFile(folder, ze.getName())));
			InputStream is = new BufferedInputStream(zfile.getInputStream(ze));
			int readLen = 0;
			while ((readLen = is.read(buf, 0, 1024)) != -1) {
				os.write(buf, 0, readLen);
			}
			is.close();
			os.close();
		}
		zfile.close();
		return 0;
    }

	/**
	 * Splits on both slash kinds: "a/../b" gives a, .., b and is rejected, while "a..b/c" is
	 * accepted because no segment equals "..".
	 */
	private static boolean hasParentSegment(String entryName) {
		for (String part : entryName.split("[/\\\\]")) {
			if ("..".equals(part)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Example: folder "/x/" and entry "img/a.png" create /x/img if needed and return /x/img/a.png,
	 * with each segment re-decoded as GB2312. A name with no slash is joined to folder as it
	 * stands, without re-decoding.
	 */
	public static File resolveZipEntryFile(String folder, String entryName) {
		File f = null;
		String[] temps = entryName.split("/");
		if (temps.length > 1) {
			f = new File(folder);
			for (int i = 0; i < temps.length - 1; i++) {
				String string = temps[i];
				// 文件名按GB2312重新解码
				try {
					string = new String(string.getBytes("8859_1"), "GB2312");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				f = new File(f, string);
			}
			if (!f.exists())
				f.mkdirs();
			// create the file
			String string = temps[temps.length - 1];
			try {
				string = new String(string.getBytes("8859_1"), "GB2312");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			f = new File(f, string);
		} else {
			f = new File(folder + entryName);
		}
		return f;
	}

    /**
     * Deletes depth-first because a directory deletes only once empty. A path that does not exist
     * matches neither branch and is left alone, which covers the first run when the "_new" folder
     * is absent.
     */
    public void deleteRecursively(File f) {
        if (f.isFile()) {
            f.delete();
            return;
        } else if (f.isDirectory()) {
            File[] files = f.listFiles();
            if(files==null||files.length==0){
            	f.delete();
            	return;
            }
            for (int i = 0; i < files.length; i++) {
                deleteRecursively(files[i]);
            }
            f.delete();
            return;
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			isBreak = true;
		}else{
			isBreak=false;
			if (intent.getExtras()!=null) {
				downloadUrl=intent.getExtras().getString("downloadUrl");
				zipFullName=intent.getExtras().getString("sdZipFullName");
				unzipPath=intent.getExtras().getString("sdUpZipPath");
				versionUrl=intent.getExtras().getString("versionUrl");
				versionFilePath=intent.getExtras().getString("sdVersionFilePath");
			}
		}
		new UpdateTask().execute();

		// Every start creates a new task, including sticky restarts with a null intent.
		return super.onStartCommand(intent, flags, startId);
	}
}
