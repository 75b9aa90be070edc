/*
 * Decides at startup whether the hybrid web content is served from an online root or from a local
 * unpacked copy, then loads a style configuration from that root and applies it to the action bar.
 * The entry point is init, which derives every URL and path and runs PrepareTask in the
 * background. PrepareTask compares the remote zip version with the locally stored one, may unzip a
 * cached archive or start HybService to download a new one, and records the chosen root.
 * loadConfig then reads the config JSON from that root, saveStyleConfig persists it, and
 * applyStyleConfig pushes it into ActionbarBack and hands the init HTML to the DataReadyListener.
 */
package com.solvelio.HybridCore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.solvelio.CusWidget.ActionbarBack;
import com.solvelio.R;
import com.solvelio.callback.Marker;
import com.solvelio.callback.ResultListener;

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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EncodingUtils;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigManager {
	private DataReadyListener callback = null;
    private ConfigManager() {
    }
    /**
     * The instance is created the first time InstanceHolder is touched, so only the first call to
     * getInstance builds it.
     */
    public static ConfigManager getInstance() {
        return InstanceHolder.instance;
    }
    
    Handler handler = new Handler();
    /**
     * Set by PrepareTask on its worker thread; later read by onResult and loadConfig to pick
     * between the local file read and the HTTP request.
     */
    private boolean useLocalWebRoot = false;
    
    
    private static class InstanceHolder {
        private static ConfigManager instance = new ConfigManager();
    }
    
    /**
     * 配置数据就绪后的回调接口
     */
    public static interface DataReadyListener{
        /**
         * Receives the stored data_init_html string, which is empty when the config never supplied
         * it.
         */
        void onDataReady(String dataInitHtml);
    }

    /**
     * 解压缩功能.
     * 将zipFile文件解压到folderPath目录下.
     * @throws IOException
     */
    public int unzip(File zipFile, String folderPath) throws IOException {
    	// Directory entries only get created here; file entries get their parent folders from
    	// buildNestedFile, so entry order in the archive does not matter.
    	ZipFile zfile=new ZipFile(zipFile);
    	Enumeration zList=zfile.entries();
    	ZipEntry ze=null;
    	byte[] buf=new byte[1024];
    	while(zList.hasMoreElements()){
    	ze=(ZipEntry)zList.nextElement();       

    	if(ze.isDirectory()){
	    	Log.e("upZipFile", "upZipFile ze.getName() = " + ze.getName());
	    	String dirstr = folderPath + ze.getName();
	    	// Re-decodes the name's ISO-8859-1 bytes as GB2312, the same conversion
	    	// buildNestedFile applies to each path segment.
	    	dirstr = new String(dirstr.getBytes("8859_1"), "GB2312");
	    	Log.e("upZipFile", "upZipFile str = " + dirstr);
	    	 File f=new File(dirstr);
	    	 // Each entry is checked after the name is resolved; an entry like "../x" resolves
	    	 // outside folderPath and aborts the whole unzip with a ZipException.
	    	 if (!isInsideFolder(folderPath, f)) {
	    		 zfile.close();
	    		 throw new ZipException("Entry outside target folder: " + ze.getName());
	    	 }
	     	f.mkdir();
	     	continue;
	    	}
    	Log.e("upZipFile", "upZipFile ze.getName() = " + ze.getName());

    	File target = buildNestedFile(folderPath, ze.getName());
    	if (!isInsideFolder(folderPath, target)) {
    		zfile.close();
    		throw new ZipException("Entry outside target folder: " + ze.getName());
    	}
    	OutputStream os=new BufferedOutputStream(new FileOutputStream(target));
    	InputStream is = new BufferedInputStream(zfile.getInputStream(ze));
    	int readLen=0;
    	// Copies in 1024-byte chunks until the entry stream reports -1; each entry gets its own
    	// stream pair, closed before the next entry.
    	while ((readLen=is.read(buf, 0, 1024))!=-1) {
	    	os.write(buf, 0, readLen);
    	}
	    	is.close();
	    	os.close();    
    	}
    	zfile.close();
    	return 0;
    	}
    /**
     * Both paths are made canonical so that ".." segments and symbolic links are resolved before
     * the comparison.
     */
    private static boolean isInsideFolder(String folderPath, File target) throws IOException {
    	String basePath = new File(folderPath).getCanonicalPath();
    	String targetPath = target.getCanonicalPath();
    	// The appended separator keeps sibling folders from matching: with base "/h/upZip",
    	// "/h/upZip/a.html" passes but "/h/upZipX/a.html" fails.
    	return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
    }
    /**
     * Splits a zip entry name on "/" and creates every parent folder. For "css/main.css" it
     * creates folderPath/css and returns folderPath/css/main.css without creating the file itself.
     */
    public static File buildNestedFile(String folderPath, String targetStr) {
    	String[] strs = targetStr.split("/");
		File nestedFile = new File(folderPath);
		// A name with no "/" skips the charset conversion and is appended unchanged.
		if (strs.length > 1) {
			for (int i = 0; i < strs.length - 1; i++) {
				String tp = strs[i];
				try {
					tp = new String(tp.getBytes("8859_1"), "GB2312");//解决文件夹中文乱码
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				nestedFile = new File(nestedFile, tp);
			}
			if (!nestedFile.exists()) {
				nestedFile.mkdirs();//先建立文件夹
			}
			String tp = strs[strs.length - 1];
			try {
				tp = new String(tp.getBytes("8859_1"), "GB2312");				
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}			
			nestedFile = new File(nestedFile, tp);
		} else {
			nestedFile = new File(nestedFile, targetStr);
		}
		return nestedFile;
	}
    public boolean bubbleWatcherInstalled = false;
    
    
    private Marker listener;
    /**
     * Requires PrepareTask to have saved the web root first, because both branches start from
     * AppPrefs.getWebRoot.
     */
    private void loadConfig(final Context context) {
        String uri = "";
        
        if (useLocalWebRoot) {
        	try {
				// Drops the first five characters of the saved root so the remainder can be opened
				// as a file path.
				String target = AppPrefs.getWebRoot(context).substring(5);
				FileInputStream fin = new FileInputStream(target + configFileName);
				// The whole file is read in one call, sized by available().
				int length = fin.available();
	
				//设置长度后读取  
				byte [] buffer = new byte[length]; 
				fin.read(buffer);
				String res = EncodingUtils.getString(buffer, "UTF-8");
				fin.close();  
				
				Log.e("读取/data/data配置文件", "读取/data/data配置文件=" + res);
				// A config that parses and holds every required key ends loading here; a missing
				// file, a read error or a bad config all fall through to the dialog below.
				if (saveStyleConfig(context, res)) {
					return;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
        	
        	// Without a usable local config the user can only confirm, which finishes the hosting
        	// Activity; the cast requires the Context to be an Activity.
        	new AlertDialog.Builder(context).setTitle("提示").setCancelable(false).setMessage("网络无响应")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					((Activity) context).finish();                   
				}
			}).create().show();
        	
        	return;
        }
        else {
        	uri = AppPrefs.getWebRoot(context);           
        }
        uri += configFileName;

		Log.e("读取配置文件", "String uri="+uri);
		Log.e("读取配置文件", "String uri="+uri);
        // On success the body is parsed and saved; a body that fails to parse is routed to
        // onFailure, just like a failed request.
        com.solvelio.HybridCore.HttpClientHelper.request(context, "get", uri, new ResultListener(){
            @Override
            public void onSuccess(final String result) {
            	Log.e("读取配置文件", "读取配置文件="+result);
            	if (!saveStyleConfig(context, result)) {
            		onFailure(result);
            	}
            }
            @Override
            public void onFailure(String ex) {
            	Log.e("读取配置文件", "读取配置文件 失败="+ex);
            	// Falls back to the last config saved by saveStyleConfig; a non-empty
            	// data_init_html is taken as proof that one was stored.
            	SharedPreferences sharedPreferences = context.getSharedPreferences("huati_style_configs", Context.MODE_PRIVATE);
            	String data_init_html = sharedPreferences.getString("data_init_html", "");
        		if (!data_init_html.equals("")) {
                	applyStyleConfig(context);
        		} else {        		
                	new AlertDialog.Builder(context).setTitle("提示").setCancelable(false).setMessage("网络无响应")
        			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
        				@Override
        				public void onClick(DialogInterface dialog, int which) {
        					((Activity) context).finish();                   
        				}
        			}).create().show();
        		}
            }
              
        });
    	
    }
    
    /**
     * Returns false if any of the six keys is missing or has the wrong type; the JSONException is
     * thrown before commit, so the stored config is left unchanged.
     */
    private boolean saveStyleConfig(Context context, String data) { 
        SharedPreferences.Editor editor = context.getSharedPreferences("huati_style_configs", Context.MODE_PRIVATE).edit();
        
        try {
			JSONObject jobj = new JSONObject(data);
			int value = jobj.getInt("navigation_bar_background_color");
			editor.putInt("navigation_bar_background_color", value);
	        
	        value = jobj.getInt("title_font_size_android");
			editor.putInt("title_font_size_android", value);
	        
	        value = jobj.getInt("right_btn_font_size_android");
			editor.putInt("right_btn_font_size_android", value);
	        
	        value = jobj.getInt("title_font_color");
			editor.putInt("title_font_color", value);
	        
	        value = jobj.getInt("right_btn_font_color");
			editor.putInt("right_btn_font_color", value);
	        
	        String dataInitHtml = jobj.getString("data_init_html");
			editor.putString("data_init_html", dataInitHtml);
		
			editor.commit();
			
        	// Applies the config only after it has been committed, because applyStyleConfig reads
        	// the values back from the same preferences file.
        	applyStyleConfig(context);
        	return true;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
        
    }
    private String onlineUrl;
    private String hybridDir;
    private String upZipDir;
    private String localRootUrl;
    private String versionFilePath;
    private String sdZipFilePath;
    private String configFileName;
    private String versionUrl;
    private String downloadUrl;
    
    /**
     * The only constructor sets success to true, so every result this file builds carries a path.
     */
    private class PrepareResult {
        private PrepareResult(String path) {
            success = true;
            this.path = path;
        }

        public boolean success = false;
        public String message = "";
        public String path = "";
    }
    /**
     * Fetches the remote version JSON; any status other than 200, a network error or a parse error
     * returns null.
     */
    private String fetchRemoteZipVersion() {
		HttpGet getRequest = new HttpGet(versionUrl);

		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			HttpResponse response = httpclient.execute(getRequest);

			int code = response.getStatusLine().getStatusCode();

			if (HttpStatus.SC_OK == code) {
				HttpEntity entity = response.getEntity();//得到实体

				String str = EntityUtils.toString(entity);
				// Turns the body's characters back into ISO-8859-1 bytes and decodes those bytes
				// as UTF-8.
				String text = new String(str.getBytes("8859_1"), "UTF-8");// 网页乱码

				JSONObject jsonObj = new JSONObject(text);
				// Stores the cache version as a side effect before the zip version is returned.
				HybWebView.cacheVersion = jsonObj.getString("versionH5Cache");

				return jsonObj.getString("versionAndroidZip");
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

    private class PrepareTask extends AsyncTask<Context, Integer, PrepareResult> {
        private Context context;
        @Override
        protected PrepareResult doInBackground(Context... contexts) {
            return prepareAndCheckVersion(contexts);
        }

        @Override
        protected void onPostExecute(PrepareResult result) {
            onResult(result);
        }

        /**
         * Runs on the worker thread, so it may do network and file work, but it must not touch the
         * UI.
         */
        protected PrepareResult prepareAndCheckVersion(Context... contexts) {
            context = contexts[0];
            
            File hybridDir = new File(ConfigManager.this.hybridDir);
    		if (hybridDir.exists()) {
    			Log.e("_hybrid存在", "HybridActivity _hybrid存在，不需要创建");
    		}
    		else {
    			hybridDir.mkdirs();
    			Log.e("_hybrid不存在", "HybridActivity _hybrid不存在，创建");
    		}

    		File upZipFile = new File(upZipDir);
    		if (upZipFile.exists()) {
    			Log.e("upZip存在", "HybridActivity upZip存在，不需要创建");
    		}
    		else {
    			upZipFile.mkdirs();
    			Log.e("upZip不存在", "HybridActivity upZip不存在，创建");
    		}

    		// A null local version never equals a non-null remote one, so a missing or unreadable
    		// version file leads to a download.
    		String new_version = fetchRemoteZipVersion();
    		
    		String version = readLocalZipVersion();
    		Log.e("最新版本", "HybridActivity最新版本=" + new_version);
    		Log.e("现在的版本", "HybridActivity现在的版本=" + version);
    		
    		// A null or empty remote version keeps the online root, and no download is started.
    		if (new_version ==null) {
  	    		Log.e("==============", "0");
                useLocalWebRoot = false;
                return new PrepareResult(onlineUrl);	    			
    		}  		
    		
    		if (new_version.equals("")) {
	    		Log.e("==============", "1");
                useLocalWebRoot = false;
                return new PrepareResult(onlineUrl);	    			
    		} 
    		// With matching versions, an already unpacked non-empty config file wins and the
    		// leftover zip is deleted. Otherwise an existing zip is unpacked from scratch. If
    		// neither exists, control drops through to the download below.
    		if (new_version.equals(version)) {
	    		Log.e("==============", "2");
	            File file = new File(sdZipFilePath);					
	            File localweb = new File(localRootUrl.substring(5) + configFileName);

	            if (localweb.exists() && localweb.length() > 0) {
	        		if (file.exists()) {
	                	file.delete();
	                }	       
                    useLocalWebRoot = true;
                    return new PrepareResult(localRootUrl);  	
	            }
	            else if (file.exists() && (!localweb.exists() || localweb.length() == 0)){
					try {
						// Clears the old unpack folder before extracting so that files missing
						// from the new archive do not linger.
						deleteRecursive(new File(upZipDir));
						new File(upZipDir).mkdirs();
						unzip(file, upZipDir);
					}
					catch (ZipException e) {
						e.printStackTrace();
						Log.e("读取配置文件", "数据解压失败=");
		                useLocalWebRoot = false;
		                return new PrepareResult(onlineUrl);
					} catch (IOException e) {
						e.printStackTrace();
						Log.e("读取配置文件", "sd卡写入数据失败=");
		                useLocalWebRoot = false;
		                return new PrepareResult(onlineUrl);
					}						
	                useLocalWebRoot = true;
	                return new PrepareResult(localRootUrl);  
	            }
		           
    		}
    		
    		// 交给HybService下载并解压最新的zip包
            Intent service = new Intent(context, HybService.class);
            service.putExtra("downloadUrl", downloadUrl); //下载链接
            service.putExtra("sdZipFullName", sdZipFilePath); //本地zip文件名
            service.putExtra("sdUpZipPath", upZipDir); //zip文件要解压到sd卡的路径
            service.putExtra("versionUrl", versionUrl); //版本号链接
            service.putExtra("sdVersionFilePath", versionFilePath); //本地versionfile文件
            context.startService(service);
            
            // The online root is used for this launch while the download runs.
            useLocalWebRoot = false;
            Log.e("读取配置文件", "此时改成先加载在线h5=");
            return new PrepareResult(onlineUrl);    		
        }

        /**
         * Runs on the main thread after the background work, so it can save preferences and start
         * loadConfig, which may show dialogs.
         */
        protected void onResult(PrepareResult result) {
            if (result.success) {

        		SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.hyb_preferences), 
        				Context.MODE_PRIVATE); 
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Persists the local-or-online choice under the app's preference name from
                // resources, separate from the style preferences.
                editor.putBoolean("isLocalWebRoot", useLocalWebRoot); 
                editor.commit();
    	        
    	        AppPrefs.saveWebRoot(context, result.path);
	        	
	        	loadConfig(context);			
			}
			else {
            	new AlertDialog.Builder(context).setTitle("提示").setCancelable(false).setMessage(result.message)
    			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					((Activity) context).finish();                   
    				}
    			}).create().show();
			}
        }
    }
    /**
     * Each missing key reads as 0 and the matching field is set to 0.
     */
    private void applyStyleConfig(Context context) {
    	SharedPreferences sharedPreferences = context.getSharedPreferences("huati_style_configs", Context.MODE_PRIVATE);

    	int color = sharedPreferences.getInt("navigation_bar_background_color", 0);
    	// Forces the alpha byte to opaque, so a stored 0x336699 becomes 0xff336699 and a missing
    	// color becomes opaque black.
    	ActionbarBack.defaultBackgroundColor = (0xff000000 | color);

    	ActionbarBack.titleTextSize = sharedPreferences.getInt("title_font_size_android", 0);

    	ActionbarBack.buttonTextSize = sharedPreferences.getInt("right_btn_font_size_android", 0);

    	color = sharedPreferences.getInt("title_font_color", 0);
    	ActionbarBack.titleTextColor = (0xff000000 | color);

    	color = sharedPreferences.getInt("right_btn_font_color", 0);
    	ActionbarBack.buttonTextColor = (0xff000000 | color);

    	String dataInitHtml = sharedPreferences.getString("data_init_html", "");
		// Requires a listener from init; it receives an empty string when no init HTML was saved.
		callback.onDataReady(dataInitHtml);	
	}  
    
	/**
	 * Returns the versionAndroidZip value from the local version file, or null when the file is
	 * missing, unreadable or not valid JSON.
	 */
	private String readLocalZipVersion() {
	    try {  
	        FileInputStream fin = new FileInputStream(versionFilePath);
	        int length = fin.available();
	
	        //设置长度后读取  
	        byte [] buffer = new byte[length]; 
	        fin.read(buffer);       
	        String res = EncodingUtils.getString(buffer, "UTF-8");
	        fin.close();  
	        
	        JSONObject jobj = new JSONObject(res);
	        
	        return jobj.getString("versionAndroidZip");	    	
	    } catch(FileNotFoundException e) {  
	        e.printStackTrace();  
	    } catch (IOException e) {  
	        e.printStackTrace();  
	    } catch (JSONException e) {  
	        e.printStackTrace();  
	    }  
	    return null;		
	}    
    
	/**
	 * Must run before any config is loaded, since every path and the callback used by the task are
	 * set here; it ends by starting PrepareTask.
	 */
	public void init(Context context, String host, String zipAddr, String hybridDirPath, String localWebRoot, String versionFileName, String zipFileName, String config, Class<? extends HybridJsBridge> cls, String tag, int appIconId, Marker _listener, DataReadyListener _callback) {
        // The online root is host and zipAddr joined without a separator, whereas the version and
        // download URLs insert "/": host "H" and zipFileName "w.zip" give "H/w.zip".
        onlineUrl = host + zipAddr;
        hybridDir = hybridDirPath;
        localRootUrl = localWebRoot;
        configFileName = config;
        listener = _listener;
        callback = _callback;
        versionUrl = host + "/" + versionFileName;
        downloadUrl = host + "/" + zipFileName;
        sdZipFilePath = hybridDirPath + "/" + zipFileName;
        versionFilePath = hybridDirPath + "/" + versionFileName;
        // The trailing slash matters because unzip builds directory paths by plain string
        // concatenation of this value and the entry name.
        upZipDir = hybridDirPath + "/upZip/";
        
        
        JsObjModelHelper.saveJsObjModelClass(context, cls);
        
        com.logutil.LogConfigurator.init(context, tag);
        
        AppPrefs.saveAppIconId(context, appIconId);

        // Records whether a particular package is installed on the device; the result is kept in
        // the public field.
        bubbleWatcherInstalled = com.logutil.PackageUtils.isInstalled(context, "com.gata.bubblewatcher");

        new PrepareTask().execute(context);
	}
	
	/**
	 * Deletes files directly and directories after emptying them depth-first; a path that is
	 * neither, such as one that does not exist, is ignored.
	 */
	public void deleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isFile()) {
	    	fileOrDirectory.delete();	    	
	    }
	    else if (fileOrDirectory.isDirectory()) {
	    	File[] list = fileOrDirectory.listFiles();
	    	
	    	// listFiles can return null for an unreadable directory, and then the directory is
	    	// only asked to delete itself.
	    	if (list != null && list.length != 0) {
	    		for (int i = 0; i < list.length; i++) {
	    			deleteRecursive(list[i]);
	    		}
		    	fileOrDirectory.delete();
	    		
	    	}
	    	else {
	    		fileOrDirectory.delete();
	    	}
	    	
	    }
	}
}
