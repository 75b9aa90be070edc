/*
 * Hosts a bottom tab bar whose pages are web fragments, all built from a JSON string in the
 * PARAMS_KEY extra. onCreate turns that JSON into one DTabFragment per tab and selects the default
 * tab. onTabSelected then hides and shows fragments and tells each page's script when it is hidden
 * or shown again, and onPause and onResume do the same for the visible tab. A reload broadcast
 * relaunches the activity in a fresh task with the same PARAMS_KEY.
 */
package com.solvelio.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.Toast;

import com.solvelio.CusWidget.DTabFragment;
import com.solvelio.CusWidget.HyBottomTab;
import com.solvelio.HybridCore.AppPrefs;
import com.solvelio.R;
import com.logutil.LogConfigurator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DTabMainActivity extends FragmentActivity implements HyBottomTab.OnTabSelectedListener {

    /**
     * One fragment per tabList entry, in JSON order, so a list index is a tab index.
     */
    protected List<DTabFragment> fragments = new ArrayList<DTabFragment>();
    // 初始化视图
    protected void initViews() {
        setContentView(R.layout.activity_tab_main);// 加载布局
        bottomTab=(HyBottomTab)findViewById(R.id.bottomTab);
    }
    /**
     * onCreate overwrites this with defaultSelTab before the first selection, so the first call
     * with that same index only adds and shows the fragment.
     */
    private int currentIndex=0;
    /**
     * Runs only when the tab changes or the target fragment was never added, so reselecting the
     * visible tab does nothing. Example: the first switch from tab 0 to tab 1 hides 0 and sends it
     * phoneAppHide, adds and shows 1, and sets currentIndex to 1. Only an already added fragment
     * gets phoneAppReShow.
     */
    @Override
    public void onTabSelected(int index) {
        if(currentIndex!=index||!fragments.get(index).isAdded()){
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            if(currentIndex!=index){
                fragmentTransaction.hide(fragments.get(currentIndex));
                fragments.get(currentIndex).executeScript("javascript:phoneAppHide()");
            }
            if(!fragments.get(index).isAdded())
                fragmentTransaction.add(R.id.fragment_container,fragments.get(index));
            else {
                fragments.get(index).executeScript("javascript:phoneAppReShow()");
            }
            fragmentTransaction.show(fragments.get(index)).commit();
            currentIndex = index;
        }
    }

    private ReloadReceiver reloadReceiver;
    protected HyBottomTab bottomTab;
    /**
     * Only RESULT_OK is handled. Request 4660 passes the RETURN_RESULT string, as QrCodeActivity
     * sets it, to the visible fragment's callCloseCallback. Any other request code only shows a
     * toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode== RESULT_OK){
            if(requestCode==4660){
                String returnStr=data.getExtras().getString("RETURN_RESULT");
                fragments.get(currentIndex).callCloseCallback(returnStr);
            }else{
                Toast.makeText(DTabMainActivity.this,"未知返回="+requestCode,Toast.LENGTH_LONG).show();
            }
        }
    }
    private  long lastBackPressTime =0;
    /**
     * The double-press rule applies only when the launch flags are exactly NEW_TASK plus
     * CLEAR_TASK, as ReloadReceiver sets them. lastBackPressTime starts at 0, so the first press
     * always toasts. A second press 2000 ms later is under 3000 and exits; one 4000 ms later
     * toasts again.
     */
    @Override
    public void onBackPressed() {
        int flags=getIntent().getFlags();
        // 作为任务根启动时，需连按两次返回才退出
        if((Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)==flags){
            long crtTime = (new Date()).getTime();
            if(crtTime- lastBackPressTime >=3000) {
                lastBackPressTime = crtTime;
                Toast.makeText(DTabMainActivity.this, "再按一次退出程序", Toast.LENGTH_LONG).show();
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 加载视图
        initViews();
        Bundle b = getIntent().getExtras();
        String params=b.getString("PARAMS_KEY","");
        try {
            JSONObject jsonObject =new JSONObject(params);
            currentIndex=jsonObject.optInt("defaultSelTab",0);
            // tabList is required, while defaultSelTab and the colors fall back to 0 when absent.
            JSONArray tabList= jsonObject.getJSONArray("tabList");
            bottomTab.setupTabs(
                    tabList,jsonObject.optInt("tab_n_txt_color",0),jsonObject.optInt("tab_p_txt_color",0));
            // OR-ing in 0xff000000 forces full opacity, so 0x3366cc becomes 0xff3366cc.
            bottomTab.setBackgroundColor(0xff000000|jsonObject.optInt("tab_bg_color",0));
            for (int i = 0; i < tabList.length(); i++) {
                JSONObject jsonObj= tabList.getJSONObject(i);
                String html=AppPrefs.getWebRoot(this)+"/"+jsonObj.getString("html");
                // Every entry needs all six keys; a missing one throws and ends the loop, keeping
                // only the earlier tabs.
                boolean hideActionbar=jsonObj.getBoolean("hideActionbar");
                String title=jsonObj.getString("title");
                String headUrl=jsonObj.getString("headPath");
                int headHeight=jsonObj.getInt("headHeight");
                int bottomHeight=jsonObj.getInt("bottomHeight");
                DTabFragment df=new DTabFragment();
                df.setPageArgs(headUrl,headHeight,bottomHeight);
                df.setLoadArgs(html,hideActionbar,title);
                fragments.add(df);
            }
        }catch (JSONException ex){
            ex.printStackTrace();
        }
        // 没有页签(PARAMS_KEY 缺失或有误)时无可显示
        if(fragments.isEmpty()){
            finish();
            return;
        }
        bottomTab.setOnBottomTabListener(this);
        bottomTab.selectTab(currentIndex);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solvelio.Activity.TabMainActivity.BOARD_CAST");
        reloadReceiver = new ReloadReceiver();
        // 只有持有本应用签名权限的发送者(即本应用)能发到
        registerReceiver(reloadReceiver, intentFilter, getPackageName() + ".permission.BOARD_CAST", null);
    }

    /**
     * Acts only on broadcasts carrying this app's package name and the key BOARD_RELOAD. The new
     * instance gets the same PARAMS_KEY and rebuilds the same tabs, while CLEAR_TASK removes the
     * current task, this instance included.
     */
    private class ReloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String packageName=intent.getStringExtra("packageName");
            if(LogConfigurator.getPackageName(DTabMainActivity.this).equals(packageName)){
                String key=intent.getStringExtra("key");
                if("BOARD_RELOAD".equals(key)){
                    Intent restartIntent =new Intent(DTabMainActivity.this, DTabMainActivity.this.getClass());
                    Bundle bd=new Bundle();
                    bd.putString("PARAMS_KEY",DTabMainActivity.this.getIntent().getExtras().getString("PARAMS_KEY",""));
                    restartIntent.putExtras(bd);
                    restartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    DTabMainActivity.this.startActivity(restartIntent);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("TabMainActivity", "TabMainActivity onDestroy");
        bottomTab.unregister();
        // Stays null when onCreate finished early for lack of tabs.
        if(reloadReceiver!=null){
            unregisterReceiver(reloadReceiver);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e("TabMainActivity", "TabMainActivity onNewIntent");
    }

    /**
     * Only an added page is told it is hidden; onResume mirrors this with phoneAppReShow.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(fragments.get(currentIndex).isAdded()){
            fragments.get(currentIndex).executeScript("javascript:phoneAppHide()");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(fragments.get(currentIndex).isAdded()){
            fragments.get(currentIndex).executeScript("javascript:phoneAppReShow()");
        }
    }
}
