/*
 * Exposes native Android features to pages in a hybrid web view: each @JavascriptInterface method
 * takes a JSON string from the page, parses it, and then shows a native dialog, builds an Activity
 * Intent, forwards the raw payload to a listener, or calls the IM, push or local message-store
 * helpers. Results go back to the page as "javascript:nativeCore.xxx(...)" strings sent in what-6
 * Messages to the web view's messageHandler, while Intents to open travel in what-7 Messages.
 * These methods are invoked on the web view's bridge thread, so UI work is posted with
 * runOnUiThread on mContxt, which therefore has to be an Activity. setHybWebView must run before
 * any em* method because it creates imHelper, and the public listener fields stay null until
 * another class assigns them, in which case the calls that need them do nothing.
 */
package com.briveno.wukongzhujiao;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.alicloud.AliCloud;
import com.alibaba.sdk.android.push.CommonCallback;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidulocsdk.BaiduLocator;
import com.emailcrash.CrashReporter;
import com.briveno.wukongzhujiao.input.InputView;
import com.briveno.wukongzhujiao.store.MessageDbHelper;
import com.briveno.wukongzhujiao.store.MessageItem;
import com.briveno.wukongzhujiao.widget.EnrollmentFilterDialog;
import com.briveno.wukongzhujiao.widget.FilterDialog;
import com.briveno.wukongzhujiao.widget.GradeFilterDialog;
import com.briveno.wukongzhujiao.widget.GridSelectDialog;
import com.briveno.wukongzhujiao.widget.GroupSelectDialog;
import com.briveno.wukongzhujiao.widget.ShareHelper;
import com.briveno.wukongzhujiao.widget.StudentFilterDialog;
import com.solvelio.HybridCore.AppPrefs;
import com.solvelio.HybridCore.HybWebView;
import com.solvelio.HybridCore.HybridJsBridge;
import com.calroria.util.NativeBridge;
import com.logutil.AppLogger;
import com.logutil.FileUriHelper;
import com.logutil.PermissionManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HYBJsObjCModelBoss extends HybridJsBridge{

	public HYBJsObjCModelBoss(){
		
	}

	/**
	 * mContxt should be an Activity, because nearly every bridge method casts it to call
	 * runOnUiThread or startActivity.
	 */
	public HYBJsObjCModelBoss(Context mContxt) {
		super(mContxt);
	}

	//boss
	
	//===更多筛选===
	@JavascriptInterface
	public void openMoreFilterDialog(final String obj){
		((Activity)mContxt).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Expects a JSON array of filter items; malformed text throws here and only
					// prints a stack trace, so no dialog appears and the page gets no callback.
					JSONArray items = new JSONArray(obj);
					FilterDialog dlg = new FilterDialog(mContxt);
					dlg.setItems(items);
					dlg.setItemClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Message msg = new Message();
							msg.what = 6;
							// The clicked view's tag is concatenated as is, so its toString must
							// already read as a script literal; a tag of 2 produces
							// nativeCore.openMoreFilterDialogCallback(2).
							msg.obj = "javascript:nativeCore.openMoreFilterDialogCallback("+v.getTag()+")";
							webView.messageHandler.sendMessage(msg);
						}
					});
					dlg.show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	//===按钮列表选择===
	//例子： '{"defaultSelect":index,"data":["全职","兼职"]}'
	@JavascriptInterface
	public void openGroupSelectDialog(final String obj){
		((Activity)mContxt).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsonObject = new JSONObject(obj);
					// Both defaultSelect and data are required; if either is missing, getInt or
					// getJSONArray throws and the dialog is never shown.
					int defaultSelect = jsonObject.getInt("defaultSelect");
					JSONArray jsonArray = jsonObject.getJSONArray("data");
					int location[] = new int[2];
					// location[1] receives the web view's top edge in screen pixels; with the
					// view's height it tells the dialog where the web content area lies.
					webView.getLocationOnScreen(location);
					GridSelectDialog gridSelectDialog = new GridSelectDialog(mContxt);
					gridSelectDialog.setPosition(location[1],webView.getHeight());
					gridSelectDialog.setItems(jsonArray, defaultSelect);
					gridSelectDialog.setListener(new GridSelectDialog.Listener() {

						// Dismissal and selection are reported through two separate script
						// functions, so the page learns of a close even when nothing was picked.
						@Override
						public void onDismissed() {
							Message msg = new Message();
							msg.what = 6;
							msg.obj = "javascript:nativeCore.openGroupSelectDialogClose()";
							webView.messageHandler.sendMessage(msg);
						}

						@Override
						public void onItemSelected(int which) {
							Message msg = new Message();
							msg.what = 6;
							// which is the selected index; picking the second of ["全职","兼职"]
							// yields openGroupSelectDialogCallBack(1).
							msg.obj = "javascript:nativeCore.openGroupSelectDialogCallBack("+which+")";
							webView.messageHandler.sendMessage(msg);
						}
					});
					gridSelectDialog.show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	//===分组筛选===
	@JavascriptInterface
	public void openGroupSelectFilterDialog(final String obj){
		((Activity)mContxt).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONArray groups = new JSONArray(obj);
					GroupSelectDialog dialog = new GroupSelectDialog(mContxt);
					dialog.setData(groups);
					dialog.setListener(new GroupSelectDialog.GroupSelectListener() {
						@Override
						public void onGroupSelected(JSONArray jsonArray) {
							Message msg = new Message();
							msg.what = 6;
							// toString on the selected groups gives a JSON array literal, which
							// the script reads directly as an array argument.
							msg.obj = "javascript:nativeCore.openGroupSelectFilterDialogCallback("+jsonArray.toString()+")";
							webView.messageHandler.sendMessage(msg);
						}
					});
					dialog.show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	//===boss端-学生筛选===
	@JavascriptInterface
	public void openStudentFilterDialog(final String obj){
		((Activity)mContxt).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsonObject = new JSONObject(obj);
					StudentFilterDialog dialog = new StudentFilterDialog(mContxt);
					dialog.setParams(jsonObject);
					dialog.setListener(new StudentFilterDialog.StudentFilterConfirmListener() {
						
						@Override
						public void onConfirm(JSONObject jsonObject) {
							Message msg = new Message();
							msg.what = 6;
							// The confirmed filter object is inlined as a JSON object literal, so
							// the page's callback receives an object rather than a string.
							msg.obj = "javascript:nativeCore.openStudentFilterDialogCallback("+jsonObject.toString()+")";
							webView.messageHandler.sendMessage(msg);
						}
					});
					dialog.show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	//===boss端-报名筛选===
	@JavascriptInterface
	public void openRightSingUpFilterDialog(final String obj){
		((Activity)mContxt).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsonObject = new JSONObject(obj);
					GradeFilterDialog dialog = new GradeFilterDialog(mContxt);
					dialog.setFilter(jsonObject);
					dialog.setListener(new GradeFilterDialog.FilterListener() {
						@Override
						public void onFilterConfirmed(JSONObject jsonObject) {
							Message msg = new Message();
							msg.what = 6;
							// The script function name follows the bridge method name, not the
							// dialog class, so the page pairs request and answer by that name.
							msg.obj = "javascript:nativeCore.openRightSingUpFilterDialogCallback("+jsonObject.toString()+")";
							webView.messageHandler.sendMessage(msg);
						}
					});
					dialog.show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	//===boss端-学生报名筛选===
	@JavascriptInterface
	public void openStudentSingUpFilterDialog(final String obj){
		((Activity)mContxt).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsonObject = new JSONObject(obj);
					EnrollmentFilterDialog dialog = new EnrollmentFilterDialog(mContxt);
					dialog.setParams(jsonObject);
					dialog.setListener(new EnrollmentFilterDialog.EnrollmentFilterConfirmListener() {
						@Override
						public void onConfirm(JSONObject jsonObject) {
							Message msg = new Message();
							msg.what = 6;
							msg.obj = "javascript:nativeCore.openStudentSingUpFilterDialogCallback("+jsonObject.toString()+")";
							webView.messageHandler.sendMessage(msg);
						}
					});
					dialog.show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	//===boss端-HTML<InputView>===
	//例子：'{"hint":"aaaa","value":"bbb","isOpenKeyboard":true}
	// hint：编辑框文字提示； value：编辑框内容；isOpenKeyboard：是否弹出键盘
	@JavascriptInterface
	public void setInputWinHint(final String obj){
		// The listener is checked here on the bridge thread and read again on the UI thread; with
		// no listener set the call is ignored.
		if(inputContentListener!=null){
			((Activity)mContxt).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						JSONObject jsonObject = new JSONObject(obj);
						String hint = jsonObject.getString("hint");
						String value = jsonObject.getString("value");
						// All three keys are required and getBoolean runs before any setter, so a
						// payload missing isOpenKeyboard applies neither the hint nor the value.
						boolean isOpenKeyboard = jsonObject.getBoolean("isOpenKeyboard");
						inputContentListener.setHint(hint);
						inputContentListener.setValue(value);
						inputContentListener.setInputActive(isOpenKeyboard);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

    //===boss端-搜索条件页面数据===
	@JavascriptInterface
	public void searchWinConditionNavData(final String obj){
		if(onJsCmdByKeyValue!=null){
			((Activity)mContxt).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The raw JSON is forwarded unparsed; the receiver registered on
					// onJsCmdByKeyValue tells commands apart by the key string alone.
					onJsCmdByKeyValue.onPair("boss_searchWinConditionNavData",obj);
				}
			});
		}
	}

    //===boss端-重置搜索页面数据===
    @JavascriptInterface
    public void searchWinResetNavData(final String obj) {
        ((Activity) mContxt).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Here the null check happens on the UI thread, and the receiver is
				// searchJsCmdByKey with its own key, not onJsCmdByKeyValue.
				if (searchJsCmdByKey != null) {
					searchJsCmdByKey.onCmdReceived("sport_searchWinResetNavData", obj);
				}
			}
		});
	}
    
	//===boss端-班级详情数据===
	@JavascriptInterface
	public void setClassDetailTabData(final String obj){
		if(onJsCmdByKeyValue!=null){
			((Activity)mContxt).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Same forwarding pattern as above; only the key differs, so adding a command
					// means adding a key the receiver recognises.
					onJsCmdByKeyValue.onPair("boss_setClassDetailTabData",obj);
				}
			});
		}
	}
    
	//==boss-四个Tab界面数据
	@JavascriptInterface
	public void setFourTabData(final String obj){
		if(onJsCmdByKeyValue!=null){
			((Activity)mContxt).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onJsCmdByKeyValue.onPair("boss_setFourTabData",obj);
				}
			});
		}
	}

	//==boss-时间筛选界面数据
	@JavascriptInterface
	public void setTimeFilterWinData(final String obj){
		if(onJsCmdByKeyValue!=null){
			((Activity)mContxt).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onJsCmdByKeyValue.onPair("boss_setTimeFilterWinData",obj);
				}
			});
		}
	}

	//打开搜索弹出框
	@JavascriptInterface
	public void openSearchPopupDlg(final String obj){
		if(onJsCmdByKeyValue!=null){
			((Activity)mContxt).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onJsCmdByKeyValue.onPair("boss_openSearchPopupDlg",obj);
				}
			});
		}
	}
	
	//===boss端-打开班级详情(带四个标签)===  
	@JavascriptInterface
	public void openClassDetailWin(String obj){
		// No runOnUiThread here: the Intent is only built on the bridge thread and handed to
		// messageHandler as a what-7 message, leaving the launch to whatever handles that code.
		try {
			JSONObject jsonObj = new JSONObject(obj);
			// path is required; when it is missing getString throws and nothing is opened.
			String path = jsonObj.getString("path");
			// optString returns an empty string for a missing key, so title is never null and the
			// else branch covers both absent and empty titles; both branches target the same
			// Activity.
			String title = jsonObj.optString("title");
			// params must be a JSON object to be passed on; a missing key or a value of another
			// type becomes an empty paramStr.
			String params = jsonObj.optJSONObject("params") == null ? "" : jsonObj.optJSONObject("params").toString();
			int inputMode = jsonObj.optInt("inputMode",0);
			Intent intent = null;
			if(title!=null && !title.equals("")){
				intent = new Intent(mContxt,ClassDetailFourTabActivity.class);
				intent.putExtra("title", title);
			}else{
				intent = new Intent(mContxt,ClassDetailFourTabActivity.class);
				intent.putExtra("title", "");
			}
			intent.putExtra("paramStr", params);
			intent.putExtra("inputMode",inputMode);
			// Example: a web root of R and a path of cms/a.html give R/cms/a.html; a path that
			// starts with a slash yields a double slash.
			intent.putExtra("url", AppPrefs.getWebRoot(mContxt)+"/"+path);
			Message msg = new Message();
			msg.what = 7;
			msg.obj = intent;
			webView.messageHandler.sendMessage(msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	//===boss端-打开四个Tab界面===
	//例子:'{"inputMode":0,"path":"cms/touch/html/recruit/recruitExerciseRecruitDetail.html","title":"活动详情","params":{"id":"'+id+'"}}' 或者 '{"path":"cms/touch/html/recruit/recruitExerciseRecruitActivity.html"}'
	@JavascriptInterface
	public void openFourTabWin(String obj){
		try {
			// Same parsing and extras as openClassDetailWin, differing only in the target
			// NormalFourTabWebActivity; the comment above shows both the full and the minimal
			// payload.
			JSONObject jsonObj = new JSONObject(obj);
			String path = jsonObj.getString("path");
			String title = jsonObj.optString("title");
			String params = jsonObj.optJSONObject("params") == null ? "" : jsonObj.optJSONObject("params").toString();
			int inputMode = jsonObj.optInt("inputMode",0);
			Intent intent = null;
			if(title!=null && !title.equals("")){
				intent = new Intent(mContxt,NormalFourTabWebActivity.class);
				intent.putExtra("title", title);
			}else{
				intent = new Intent(mContxt,NormalFourTabWebActivity.class);
				intent.putExtra("title", "");
			}
			intent.putExtra("paramStr", params);
			intent.putExtra("inputMode",inputMode);
			intent.putExtra("url", AppPrefs.getWebRoot(mContxt)+"/"+path);
			Message msg = new Message();
			msg.what = 7;
			msg.obj = intent;
			webView.messageHandler.sendMessage(msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	//===boss端-打开搜索界面===
	@JavascriptInterface
	public void openSearchWin(String obj){
		try {
			// Same steps again, aimed at SearchWebNormalActivity; a missing path means no search
			// page opens.
			JSONObject jsonObj = new JSONObject(obj);
			String path = jsonObj.getString("path");
			String title = jsonObj.optString("title");
			String params = jsonObj.optJSONObject("params") == null ? "" : jsonObj.optJSONObject("params").toString();
			int inputMode = jsonObj.optInt("inputMode",0);
			Intent intent = null;
			if(title!=null && !title.equals("")){
				intent = new Intent(mContxt,SearchWebNormalActivity.class);
				intent.putExtra("title", title);
			}else{
				intent = new Intent(mContxt,SearchWebNormalActivity.class);
				intent.putExtra("title", "");
			}
			intent.putExtra("paramStr", params);
			intent.putExtra("inputMode",inputMode);
			intent.putExtra("url", AppPrefs.getWebRoot(mContxt)+"/"+path);
			Message msg = new Message();
			msg.what = 7;
			msg.obj = intent;
			webView.messageHandler.sendMessage(msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	//===boss端-打开多一个条件的搜索界面===
	@JavascriptInterface
	public void openSearchWinCondition(String obj){
		try {
			// Same steps, aimed at SearchWebConditionActivity, which is the screen whose data
			// arrives later through searchWinConditionNavData.
			JSONObject jsonObj = new JSONObject(obj);
			String path = jsonObj.getString("path");
			String title = jsonObj.optString("title");
			String params = jsonObj.optJSONObject("params") == null ? "" : jsonObj.optJSONObject("params").toString();
			int inputMode = jsonObj.optInt("inputMode",0);
			Intent intent = null;
			if(title!=null && !title.equals("")){
				intent = new Intent(mContxt,SearchWebConditionActivity.class);
				intent.putExtra("title", title);
			}else{
				intent = new Intent(mContxt,SearchWebConditionActivity.class);
				intent.putExtra("title", "");
			}
			intent.putExtra("paramStr", params);
			intent.putExtra("inputMode",inputMode);
			intent.putExtra("url", AppPrefs.getWebRoot(mContxt)+"/"+path);
			Message msg = new Message();
			msg.what = 7;
			msg.obj = intent;
			webView.messageHandler.sendMessage(msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	//===boss端-打开时间筛选===
	@JavascriptInterface
	public void openTimeFilterWin(String obj){
		try {
			// Same steps, aimed at TimeFilterActivity.
			JSONObject jsonObj = new JSONObject(obj);
			String path = jsonObj.getString("path");
			String title = jsonObj.optString("title");
			String params = jsonObj.optJSONObject("params") == null ? "" : jsonObj.optJSONObject("params").toString();
			int inputMode = jsonObj.optInt("inputMode",0);
			Intent intent = null;
			if(title!=null && !title.equals("")){
				intent = new Intent(mContxt,TimeFilterActivity.class);
				intent.putExtra("title", title);
			}else{
				intent = new Intent(mContxt,TimeFilterActivity.class);
				intent.putExtra("title", "");
			}
			intent.putExtra("paramStr", params);
			intent.putExtra("inputMode",inputMode);
			intent.putExtra("url", AppPrefs.getWebRoot(mContxt)+"/"+path);
			Message msg = new Message();
			msg.what = 7;
			msg.obj = intent;
			webView.messageHandler.sendMessage(msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	//===boss端-打开带输入框的界面===
	@JavascriptInterface
	public void openInputWin(String obj){
		try {
			JSONObject jsonObj = new JSONObject(obj);
			String path = jsonObj.getString("path");
			// Unlike the other openers it sends no paramStr and always sets umengPageName; title
			// and that name both default to empty strings.
			String title = jsonObj.optString("title","");
			String umengPageName = jsonObj.optString("umengPageName","");
			int inputMode = jsonObj.optInt("inputMode",0);
			Intent intent = new Intent(mContxt,InputWebActivity.class);
			intent.putExtra("title", title);
			intent.putExtra("inputMode",inputMode);
			intent.putExtra("url", AppPrefs.getWebRoot(mContxt)+"/"+path);
			intent.putExtra("umengPageName", umengPageName);
			Message msg = new Message();
			msg.what = 7;
			msg.obj = intent;
			// Posts through getHybWebView() rather than the webView field the neighbouring openers
			// use.
			getHybWebView().messageHandler.sendMessage(msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	//===boss端-打开客户端聊天列表===
	@JavascriptInterface
	public void openMessageListWin(final String obj){
		((Activity)mContxt).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Parsing and Intent building run inside the UI-thread task, but the Intent is
					// still handed to messageHandler instead of being started here; no paramStr
					// extra is set.
					JSONObject jsonObject = new JSONObject(obj);
					String path = jsonObject.getString("path");
					String title = jsonObject.optString("title");
					int inputMode = jsonObject.optInt("inputMode",0);
					Intent intent = null;
					if(title!=null && !title.equals("")){
						intent = new Intent(mContxt,ChatListActivity.class);
						intent.putExtra("title", title);
					}else{
						intent = new Intent(mContxt,ChatListActivity.class);
						intent.putExtra("title", "");
					}
					intent.putExtra("inputMode", inputMode);
					intent.putExtra("url", AppPrefs.getWebRoot(mContxt)+"/"+path);
					Message msg = new Message();
					msg.what = 7;
					msg.obj = intent;
					webView.messageHandler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	//===boss端-接收原生分享===
	@JavascriptInterface
	public void openShareDialog(final String obj){
		((Activity)mContxt).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsonObject = new JSONObject(obj);
					String title = jsonObject.optString("title");
					String text = jsonObject.optString("text");
					String imageUrl = jsonObject.optString("imageUrl");
					String dataUrl = jsonObject.optString("url");
					// Every field is optional: missing values become empty strings, and pyq also
					// defaults explicitly to an empty string.
					String pyqText = jsonObject.optString("pyq","");
					new ShareHelper(mContxt,title, text, imageUrl, dataUrl,pyqText).show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	//===boss端-扫一扫===
	// 扫描结果通过openScanQrCodeCallback回调
	@JavascriptInterface
	public void scanQrCode(){
		((Activity)mContxt).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String[] permissions = {
						Manifest.permission.CAMERA
				};
				// The camera permission is requested from the UI thread; only onGranted is
				// handled, so when it is denied the scanner does not open and the page receives no
				// callback.
				PermissionManager.getInstance().requestPermissions((Activity)mContxt, permissions,new PermissionManager.PermissionCallback() {
					@Override
					public void onGranted() {
						//侦听扫描回调
						ScanQrCodeActivity.launch(mContxt, new ScanQrCodeActivity.ScanResultCallback() {
							@Override
							public void onScanResult(String scanResult) {
								Message msg = new Message();
								msg.what = 6;
								// JSONObject.quote wraps the result as an escaped string literal,
								// so a scan of a"b reaches the page as "a\"b" and cannot break the
								// script.
								msg.obj = "javascript:nativeCore.openScanQrCodeCallback("+JSONObject.quote(scanResult)+")";
								webView.messageHandler.sendMessage(msg);
							}
						});
					}
				});
			}
		});
	}

	//聊天设置的mainactivity
	@JavascriptInterface
	public void openChatTabMain(String obj){
		AppLogger.log("openChatTabMain","obj="+obj);
		try {
			// The payload is parsed on the bridge thread first, so malformed JSON stops here
			// before anything is posted to the UI thread.
			final JSONObject jsonObject = new JSONObject(obj);
			((Activity)mContxt).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(mContxt,ChatTabMainActivity.class);
					// The whole object travels on as one string under PARAMS_KEY; the Activity
					// parses it again itself.
					intent.putExtra("PARAMS_KEY", jsonObject.toString());
					if(jsonObject.optBoolean("isRoot",false)){
						// With isRoot true, NEW_TASK together with CLEAR_TASK removes the existing
						// task's activities, so the chat screen becomes the only one left.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					}
					((Activity)mContxt).startActivity(intent);
				}
			});
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	//===boss端-设置聊天标签列表===
	@JavascriptInterface
	public void setChatTabList(String obj){
		AppLogger.log("setChatTabList","obj="+obj);
		try{
			// Parsed on the bridge thread; the array is handed over on the UI thread and is
			// dropped when no onChatListSettingListener is set.
			final JSONArray infoArray = new JSONArray(obj);
			((Activity)mContxt).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if(onChatListSettingListener!=null){
						onChatListSettingListener.onResult(infoArray);
					}
				}
			});
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	/**
	 * Starts turn-by-turn directions in an external map app through its URI scheme, falling back
	 * to install or update prompts when the launch fails.
	 */
	@JavascriptInterface
	public void openBaiduMap(String obj){
		//判断是否安装百度地图
		final boolean isInstallBaiduMap = FileUriHelper.isAppInstalled(mContxt,"com.baidu.BaiduMap");
		// The installed check only decides which prompt follows a failed launch; it does not stop
		// the attempt.
		try {
			final JSONObject jsonObject = new JSONObject(obj);
			// dlat, dlon, appName, region and mode are all required; any missing key lands in the
			// outer catch and no launch is tried.
			double dlat = jsonObject.getDouble("dlat");
			double dlon = jsonObject.getDouble("dlon");
			final String appName = jsonObject.getString("appName");
			final String region = jsonObject.getString("region");
			final String mode = jsonObject.getString("mode");
			((Activity)mContxt).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// Example: dlat 30.5 and dlon 114.3 become destination=30.5,114.3, with
						// region, mode and appName copied into the query as given.
						Uri uri = Uri.parse("baidumap://map/direction?region="+region+"&destination="+dlat+","+dlon+"&mode="+mode+"&src="+appName);
						// The Intent carries only data, no action or package, so startActivity
						// throws when nothing resolves the scheme, and the catch then chooses a
						// prompt.
						Intent mapIntent = new Intent();
						mapIntent.setData(uri);
						mContxt.startActivity(mapIntent);
					}
					catch(Exception e){
						// Not installed leads to an install prompt; installed but unable to handle
						// the URI leads to an update prompt with a report option.
						if(!isInstallBaiduMap){
							new AlertDialog.Builder(mContxt)
							.setMessage("您尚未安装百度地图app，无法导航")
							.setPositiveButton("前往安装", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									Uri uri = Uri.parse("market://details?id=com.baidu.BaiduMap");
									Intent it = new Intent(Intent.ACTION_VIEW, uri);
									mContxt.startActivity(it);
								}
							}).setNegativeButton("取消", null).create().show();
						}
						else{
							new AlertDialog.Builder(mContxt)
							.setMessage("抱歉，无法打开导航，请更新最新版百度地图。")
							.setPositiveButton("前往更新", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									Uri uri = Uri.parse("market://details?id=com.baidu.BaiduMap");
									Intent it = new Intent(Intent.ACTION_VIEW, uri);
									mContxt.startActivity(it);
								}
							}).setNegativeButton("已是最新", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									// Reports the launch exception captured by the enclosing
									// catch, then tells the user it was reported.
									CrashReporter.report(e);
									new AlertDialog.Builder(mContxt).setMessage("该问题已经上报给技术人员，我们会尽快解决").setPositiveButton("知道了", null).create().show();
								}
							}).create().show();
						}
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			// Bad or missing parameters end here with a long toast and nothing is launched.
			Toast.makeText(mContxt,"参数有误！",Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Same flow as openBaiduMap for a second map app, which takes a numeric travel mode instead of
	 * a mode name.
	 */
	@JavascriptInterface
	public void openAmap(String obj){
		//判断是否安装高德地图
		final boolean isInstallGaodeMap = FileUriHelper.isAppInstalled(mContxt,"com.autonavi.minimap");
		try {
			JSONObject jsonObject = new JSONObject(obj);
			final double dlat = jsonObject.getDouble("dlat");
			final double dlon = jsonObject.getDouble("dlon");
			final String dname = jsonObject.getString("dname");
			final String appName = jsonObject.getString("appName");
			String modeStr = jsonObject.getString("mode");
			// The mode name maps to a number: transit gives 1, driving 2, walking 3, and any other
			// string keeps the default 3.
			int modeTemp = 3;
			if(modeStr.equals("transit"))//公交
				modeTemp = 1;
			else if(modeStr.equals("driving"))//驾车
				modeTemp = 2;
            else if(modeStr.equals("walking"))//步行
                modeTemp = 3;
			final int mode = modeTemp;
			((Activity)mContxt).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						Intent intent = new Intent();
						intent.setAction("android.intent.action.VIEW");
						intent.addCategory("android.intent.category.DEFAULT");
						
						// Pinning the package makes startActivity throw whenever that app cannot
						// handle the route, so the catch covers both missing and outdated
						// installs.
						intent.setPackage("com.autonavi.minimap");
						// Example: mode driving and dname Park give ...&dname=Park&dev=0&t=2.
						intent.setData(Uri.parse("androidamap://route?"+"sourceApplication="+appName+"&dlat="+dlat+"&dlon="+dlon+"&dname="+dname+"&dev=0&t="+mode));
						mContxt.startActivity(intent);
					} catch (final Exception e) {
						if(!isInstallGaodeMap){
							new AlertDialog.Builder(mContxt)
							.setMessage("您尚未安装高德地图app，无法导航")
							.setPositiveButton("前往安装", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									Uri uri = Uri.parse("market://details?id=com.autonavi.minimap");
									Intent it = new Intent(Intent.ACTION_VIEW, uri);
									mContxt.startActivity(it);
								}
							}).setNegativeButton("取消", null).create().show();
						}
						else{
							new AlertDialog.Builder(mContxt).setMessage("抱歉，无法打开导航，请更新最新版高德地图。")
							.setPositiveButton("前往更新", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									Uri uri = Uri.parse("market://details?id=com.autonavi.minimap");
									Intent it = new Intent(Intent.ACTION_VIEW, uri);
									mContxt.startActivity(it);
								}
							}).setNegativeButton("已是最新", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									CrashReporter.report(e);
									new AlertDialog.Builder(mContxt).setMessage("该问题已经上报给技术人员，我们会尽快解决").setPositiveButton("知道了", null).create().show();
								}
							}).create().show();
						}
					} 
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(mContxt,"参数有误！",Toast.LENGTH_LONG).show();
		}
	}

	//百度Gps定位
	@JavascriptInterface
	public void baiduGps(){
		String[] permissions = {
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_FINE_LOCATION
		};
		// Storage and fine-location permission are requested before any locator work; when they
		// are denied nothing starts and the page gets no answer.
		PermissionManager.getInstance().requestPermissions((Activity)mContxt, permissions,new PermissionManager.PermissionCallback() {
			@Override
			public void onGranted() {
				((Activity)mContxt).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A new locator is created on every call, so overlapping calls run
						// separate locators, each reporting once.
						final BaiduLocator locator = new BaiduLocator(mContxt);
						locator.addListener(new BDLocationListener() {
							@Override
							public void onReceiveLocation(BDLocation bdLocation) {
								Message msg = new Message();
								msg.what = 6;
								// Arguments are passed in the order latitude, longitude, radius,
								// location type, as plain numbers.
								msg.obj = "javascript:nativeCore.baiduGpsCallback("+bdLocation.getLatitude()+", "+bdLocation.getLongitude()+", "+bdLocation.getRadius()+", "+bdLocation.getLocType()+")";
								getHybWebView().messageHandler.sendMessage(msg);
								// Removing the listener and stopping after the first fix turns
								// each baiduGps call into a single-shot request.
								locator.removeListener(this);
								locator.stop();
							}
						});
						// The locator's current option is written back before start, so start runs
						// with that option applied.
						locator.setOption(locator.getOption());
						locator.start();
					}
				});
			}
		});
	}

    /**
     * Created in setHybWebView; until then it is null, and every em* method below throws if called
     * first.
     */
    private NativeBridge imHelper;

	//===设置自己的昵称===
	@JavascriptInterface
	public void emSetNickname(String json){
		// The raw JSON is passed straight through on the bridge thread; the page's format is
		// interpreted by NativeBridge.
		imHelper.setNickname(json);
	}

	//===设置自己的头像===
	@JavascriptInterface
	public void emSetPortrait(String json){
		imHelper.setPortrait(json);
	}

	//===重置消息通知===
	@JavascriptInterface
	public void emNotifyRetset(){
		((Activity)mContxt).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only this IM call is moved to the UI thread; the others run on the bridge
				// thread.
				imHelper.notifyReset();
			}
		});
	}

	//===打开私聊界面===
	@JavascriptInterface
	public void emOpenChatActivity(String json){
		imHelper.openChatActivity(json);
	}

	//===登录方法===
	@JavascriptInterface
	public void emLogin(String json){
		imHelper.login(json);
	}

	//===退出登录===
	@JavascriptInterface
	public void emLogout(){
		// IM logout happens first, then the push account is unbound with no callback, so an unbind
		// failure is not reported to the page.
		imHelper.logout();
		//阿里云推送中解绑
		AliCloud.getInstance().unbindAccount(mContxt,null);
		AppLogger.log("emLogout","解绑阿里云推送");
	}

	//===注册===
	@JavascriptInterface
	public void emRegister(String json){
		imHelper.register(json);
	}

	//===是否可以自动登录===
	@JavascriptInterface
	public boolean emIsAutoLogin(){
		// The return value goes back to the script synchronously, as a boolean.
		return imHelper.isAutoLogin();
	}

	//===消息列表 getConversionList===
	@JavascriptInterface
	public String emGetConversionList(){
		// Returned synchronously to the script as a string, so the page gets the list without a
		// callback.
		return imHelper.getConversionList();
	}

	//===打开会话列表===
	@JavascriptInterface
	public void emOpenConversionsNaWin(){
		imHelper.openConversionList();
	}

	//===删除列表中的一个对话===
	@JavascriptInterface
	public void emDeleteConversation(final String json){
		imHelper.deleteConversation(json);
	}

	//===发送文字聊天消息===
	@JavascriptInterface
	public void emSendChatTxtMessage(String str){
		imHelper.sendTxtMessage(str);
	}

	//===获取消息通知栏点击数据===
	@JavascriptInterface
	public String emGetNotifyClickData(){
		// Returns the last notification-click payload held by NativeBridge; emClearNotifyClickData
		// is the call that clears it.
		return imHelper.getLastNotifyClickData();
	}

	//===清空消息通知栏数据===
	@JavascriptInterface
	public void emClearNotifyClickData(){
		imHelper.clearNotifyClickData();
	}

	//===获取未读消息数量===
	@JavascriptInterface
	public int emGetUnreadMessageCount(){
		// Returned synchronously as a number.
		return imHelper.getUnreadMessageCount();
	}

	//===清空指定User消息未读数===
	@JavascriptInterface
	public void emClearUnread(String obj){
		imHelper.markConversationRead(obj);
	}

	//===清空自己的昵称头像数据===
	@JavascriptInterface
	public void emClearMyNickAvatar(){
		imHelper.clearMyNickAvatar();
	}
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	//获取本地系统通知
	@JavascriptInterface
	public String getSystemInforms(){
		// Builds the system-notice list from the local message store for the account currently
		// bound to push.
		AppLogger.log("NOTICE","获取本地数据-系统通知---------------");
		JSONArray jsonArray = new JSONArray();
		// Messages are looked up by the push account, so after an unbind the query uses whatever
		// account AliCloud reports then.
		ArrayList<MessageItem> items =  MessageDbHelper.getInstance(mContxt).queryMessages(AliCloud.getInstance().getAccount());
		try{
			for(MessageItem item : items){
				// Each stored content must be a JSON object; the first bad one throws and ends the
				// loop, so with three items and a bad second one only the first is returned.
				JSONObject jsonObjectItem = new JSONObject(item.getContent());
				JSONObject entry = new JSONObject();
				// Each entry wraps the parsed body with its type, read flag and closed flag, under
				// the keys messagebody, type, unread and inClosed.
				entry.put("messagebody",jsonObjectItem);
				entry.put("type",item.getType());
				entry.put("unread",item.getRead());
				entry.put("inClosed",item.getInClosed());
				jsonArray.put(entry);
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
		return jsonArray.toString();
	}

	//清除指定类型消息的未读数
	@JavascriptInterface
	public void emptyUnreadWithType(final String json){
		try {
			JSONObject jsonObject = new JSONObject(json);
			// type is required and is stored as text, so a type of 3 becomes "3" for both store
			// calls.
			int type = jsonObject.getInt("type");
			AppLogger.log("=======--=====","点击列表----------------");
			// Marks that type as read and then clears its closed state, so one click resets both
			// flags.
			MessageDbHelper.getInstance(mContxt).markAsRead(AliCloud.getInstance().getAccount(),type+"");
			AppLogger.log("=======me改0=====","=====---me---------------改0");
			MessageDbHelper.getInstance(mContxt).clearClosedState(AliCloud.getInstance().getAccount(),type+"");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	//清除指定类型消息的closed状态
	@JavascriptInterface
	public void emptyZeroWithSpecifyPage(final String json){
		AppLogger.log("=======JL=====","JL=====---------------改0");
		try {
			JSONObject jsonObject = new JSONObject(json);
			int type = jsonObject.getInt("type");
			// inClosed must be present and an integer; otherwise getInt throws and the closed
			// state is not cleared.
			jsonObject.getInt("inClosed");
			MessageDbHelper.getInstance(mContxt).clearClosedState(AliCloud.getInstance().getAccount(),type+"");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	//阿里云绑定账号
	@JavascriptInterface
	public void accountBinding(final String json){
		try {
			JSONObject jsonObject = new JSONObject(json);
			// accountid is required; when it is missing no bind is attempted and the page gets
			// neither callback.
			final String accountid = jsonObject.getString("accountid");
			AppLogger.log("阿里云账号","绑定:"+accountid);
			//阿里云中绑定账号
			AliCloud.getInstance().bindAccount(mContxt,accountid,new CommonCallback(){

				@Override
				public void onFailed(String s, String s1) {
					//阿里云中解绑账号
					AliCloud.getInstance().unbindAccount(mContxt,null);

					// obtainMessage(6) takes a pooled Message with what already set to 6, the same
					// code the other callbacks use.
					Message msg = getHybWebView().messageHandler.obtainMessage(6);
					msg.obj = "javascript:nativeCore.accountBindingFailCallback()";
					getHybWebView().messageHandler.sendMessage(msg);
				}

				@Override
				public void onSuccess(String s) {
					Message msg = getHybWebView().messageHandler.obtainMessage(6);
					msg.obj = "javascript:nativeCore.accountBindingSuccessCallback()";
					getHybWebView().messageHandler.sendMessage(msg);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	@JavascriptInterface
	public void accountUnbind(){
		// Both outcomes are only logged; the page is never told whether the unbind worked.
		AliCloud.getInstance().unbindAccount(mContxt,new CommonCallback(){

			@Override
			public void onFailed(String s, String s1) {
				AppLogger.log("accountUnbind","解绑阿里云推送失败");
			}

			@Override
			public void onSuccess(String s) {
				AppLogger.log("accountUnbind","解绑阿里云推送");
			}
		});
	}

	//===阿里云视频上传===
	@JavascriptInterface
	public void aliyunUploadVideo(final String json){
		AppLogger.log("AAAAA",json);
		((Activity)mContxt).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String[] permissions = {
						Manifest.permission.CAMERA,
						Manifest.permission.RECORD_AUDIO,
						Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.WRITE_EXTERNAL_STORAGE
				};
				// Camera, microphone and storage permission are all requested first; the JSON is
				// parsed only after the grant.
				PermissionManager.getInstance().requestPermissions((Activity)mContxt, permissions,new PermissionManager.PermissionCallback() {
					@Override
					public void onGranted() {
						try {
							final JSONObject jsonObject = new JSONObject(json);
							// type defaults to photos while duration is required; when duration is
							// missing getInt throws and the recorder never opens.
							String type = jsonObject.optString("type","photos");
							AVideoActivity.start(jsonObject.getInt("duration"),type,(Activity)mContxt,new AVideoActivity.UploadResultListener() {
								@Override
								public void onUploadResult(String playInfo, String videoId) {
									Message msg = new Message();
									msg.what = 6;
									// playInfo is inserted unquoted, so it must already be a
									// script literal such as a JSON object, while videoId is
									// wrapped in double quotes as a string.
									msg.obj = "javascript:nativeCore.alyunUploadVideoCallback("+playInfo+",\""+videoId+"\")";
									webView.messageHandler.sendMessage(msg);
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

	//===搜索页面命令回调===
	public SearchWebNormalActivity.SearchCmdListener searchJsCmdByKey;

	/**
	 * Calls super first so the base bridge holds the view, then builds a new NativeBridge on the
	 * view's inner web view; calling this again replaces imHelper.
	 */
	@Override
	public void setHybWebView(HybWebView hybWebView) {
		super.setHybWebView(hybWebView);
		//实例化聊天操作类对象
		imHelper = new NativeBridge(mContxt, hybWebView.getRefreshableView());
	}

	/**
	 * Receives hint, value and keyboard state from setInputWinHint; while null those calls do
	 * nothing.
	 */
	public InputView inputContentListener;

	/**
	 * Receives the tab list from setChatTabList on the UI thread; while null the list is dropped.
	 */
	public JsonArrayCallback onChatListSettingListener;

	//创建一个双文本对话框
	@JavascriptInterface
	public void showEdit2TextDialog(final String str) {
		// a page calls on the bridge's own thread; the dialog is made on the UI thread
		((Activity)mContxt).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showEdit2Text(str);
			}
		});
	}

	/**
	 * Must run on the UI thread, since it inflates views and shows an AlertDialog.
	 */
	private void showEdit2Text(String str) {
		try {
			AppLogger.log("showEdit2TextDialog", str);
			final JSONObject jsonObject = new JSONObject(str);
			String title = jsonObject.optString("title", "");
			String editOneText = jsonObject.optString("textDes0", "");
			String editOneHint = jsonObject.optString("textHint0", "");
			String editTwoText = jsonObject.optString("textDes1", "");
			String editTwoHint = jsonObject.optString("textHint1", "");
			// The button labels default to 是 and 否 when okDes or noDes is missing.
			String okText = jsonObject.optString("okDes", "是");
			String cancelText = jsonObject.optString("noDes", "否");
			JSONObject settingObject = jsonObject.optJSONObject("setting");
			String defaultTextOne = jsonObject.optString("defaultOne", "");
			String defaultTextTwo = jsonObject.optString("defaultTwo", "");
			LayoutInflater inflater = LayoutInflater.from(mContxt);
			// Inflated without a parent, because the dialog takes the view through setView.
			View editLayout = inflater.inflate(R.layout.dlg_input_two_text, null);
			TextView textViewOne = (TextView) editLayout.findViewById(R.id.tv1);
			TextView textViewTwo = (TextView) editLayout.findViewById(R.id.tv2);

			//view对应类的对象实例化
			final EditText editTextOne = (EditText) editLayout.findViewById(R.id.ed1);
			final EditText editTextTwo = (EditText) editLayout.findViewById(R.id.ed2);
			textViewOne.setText(editOneText);
			editTextOne.setHint(editOneHint);
			textViewTwo.setText(editTwoText);
			editTextTwo.setHint(editTwoHint);
			editTextOne.setText(defaultTextOne);
			editTextTwo.setText(defaultTextTwo);
			//一些APP附加设置
			if (settingObject != null) {
				// isNull is true for both a missing key and an explicit null, so either one leaves
				// that field unrestricted.
				if (!settingObject.isNull("editOneDigits")) {
					// DigitsKeyListener limits typing to the characters in the given string, so
					// "0123456789" allows digits only.
					editTextOne.setKeyListener(DigitsKeyListener.getInstance(settingObject.getString("editOneDigits")));
				}
				if (!settingObject.isNull("editOneMaxLength")) {
					// setFilters replaces any existing filters; an editOneMaxLength of 11 caps the
					// first field at 11 characters.
					editTextOne.setFilters(new InputFilter[]{new InputFilter.LengthFilter(settingObject.getInt("editOneMaxLength"))});
				}
				if (!settingObject.isNull("editTwoDigits")) {
					editTextTwo.setKeyListener(DigitsKeyListener.getInstance(settingObject.getString("editTwoDigits")));
				}
				if (!settingObject.isNull("editTwoMaxLength")) {
					editTextTwo.setFilters(new InputFilter[]{new InputFilter.LengthFilter(settingObject.getInt("editTwoMaxLength"))});
				}
			}

			// The cancel button has no listener, so cancelling closes the dialog without calling
			// back to the page.
			new AlertDialog.Builder(mContxt).setTitle(title).setView(editLayout).setPositiveButton(okText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("editValueOne", editTextOne.getText().toString());
						jsonObject.put("editValueTwo", editTextTwo.getText().toString());
						Message msg = new Message();
						msg.what = 6;
						// Backslashes are escaped before quotes so the backslashes added for
						// quotes are not doubled; {"a":"x"} becomes "{\"a\":\"x\"}", and the page
						// receives the JSON as a string.
						msg.obj = "javascript:nativeCore.inputTwoTextCallBack(\"" + jsonObject.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\")";
						getHybWebView().messageHandler.sendMessage(msg);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}).setNegativeButton(cancelText, null).show();
		} catch (JSONException e1) {
			// A setting of the wrong type, for example a non-numeric max length, ends up here and
			// no dialog is shown.
			e1.printStackTrace();
		}
	}

}
