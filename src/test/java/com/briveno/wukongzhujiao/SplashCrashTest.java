/*
 * Drives the splash screen under Robolectric and checks which screen it forwards to and with which
 * extras, both with no chat user and with one logged in. It also checks that the crash handler
 * writes one file per crash into the app's crash folder. splash() builds SplashActivity, waits
 * until it finishes and reads the next activity the application started. The crash test counts the
 * files that reports() reads, first after a worker thread dies and then after a failed map launch
 * is reported.
 */
package com.briveno.wukongzhujiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import com.calroria.chat.ImManagerHolder;
import com.emailcrash.CrashHandler;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.solvelio.Activity.WebNormalActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** SplashActivity → DataInitActivity, MainActivity; crash reports. */
@RunWith(RobolectricTestRunner.class)
public class SplashCrashTest {

    /** The window that the splash started with this intent starts, waited for as the user waits. */
    private static Intent splash(Intent intent) throws Exception {
        // setup() runs create, start and resume. The splash may forward later than that, so the
        // caller waits for isFinishing before asking what it started.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        BossPage.waitFor(splash::isFinishing);
        // Reads the application's record of started intents, so it finds the start whichever
        // context the splash used.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void splashStartsTheDataInitPageWithOrWithoutAUser() throws Exception {
        // a page opens the splash, with no url
        final BossPage opener = BossPage.open(WebNormalActivity.class);
        // The page's native-window call names SplashActivity and gives no url. The intent that
        // this call starts is then handed to splash(), so the splash is reached the way a page
        // opens it.
        opener.call(() -> opener.boss.openNativeWin("{\"androidActivity\":\"com.briveno.wukongzhujiao.SplashActivity\"}"));
        Intent next = splash(shadowOf(opener.activity).getNextStartedActivity());
        assertEquals(DataInitActivity.class.getName(), next.getComponent().getClassName());
        // With no url given, the forwarded url extra is expected to be the empty string, not null.
        assertEquals("", next.getStringExtra("url"));
        assertTrue(next.getBooleanExtra("isHideBack", false));
        BossPage page = BossPage.open(next);
        // isHideBack true is expected to hide the sliding-finish layout on the opened data-init
        // page.
        assertEquals(View.GONE, page.activity.findViewById(R.id.sildingFinishLayout).getVisibility());

        // a user logged in earlier: the splash loads the chats first
        String user = "u" + UUID.randomUUID().toString().substring(0, 8);
        // The account name is "u" plus eight characters of a random UUID, so each run gets a fresh
        // account.
        EMClient.getInstance().createAccount(user, "pw");
        final boolean[] in = new boolean[1];
        EMClient.getInstance().login(user, "pw", new EMCallBack() {
            public void onSuccess() {
                in[0] = true;
            }

            public void onError(int code, String error) {
            }

            public void onProgress(int progress, String status) {
            }
        });
        // Polls up to 200 times 50 ms, about 10 s, for the login callback. onError is ignored, so
        // a failed login only shows up as the assertion below.
        for (int i = 0; i < 200 && !in[0]; i++) {
            Thread.sleep(50);
        }
        assertTrue(ImManagerHolder.getInstance().isLoggedIn());
        String url = "https://upgrade.example/_hybrid_2_1/HuaTi/boss/index.html";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class).putExtra("url", url);
        // A given url is expected to reach the next screen unchanged once the chats have loaded.
        assertEquals(url, splash(intent).getStringExtra("url"));
        // Logs out so this session does not carry into other tests.
        EMClient.getInstance().logout(true);

        // Only checks that MainActivity can be created, started and resumed without throwing.
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static List<String> reports() throws Exception {
        List<String> texts = new ArrayList<String>();
        // listFiles returns null while the crash folder does not exist, and the loop's null check
        // turns that into an empty list.
        File[] files = new File(RuntimeEnvironment.getApplication().getFilesDir(), "crash").listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            texts.add(new String(Files.readAllBytes(files[i].toPath()), "UTF-8"));
        }
        return texts;
    }

    @Test
    public void uncaughtAndReportedCrashesLeaveAReport() throws Exception {
        // each Robolectric sandbox has its own CrashHandler; start from the JVM's handler, as a process does
        Thread.setDefaultUncaughtExceptionHandler(null);
        // init must run before the worker starts, so that the worker's uncaught exception reaches
        // the handler.
        CrashHandler.getInstance().init(RuntimeEnvironment.getApplication());
        Thread t = new Thread(() -> {
            throw new IllegalStateException("课表加载失败");
        }, "worker");
        t.start();
        // join returns only after the worker has died and its uncaught-exception handling has
        // finished, so the report file exists before it is counted.
        t.join();
        // Exactly one file is expected: one report per crash.
        assertEquals(1, reports().size());
        assertTrue(reports().get(0).contains("thread: worker"));
        assertTrue(reports().get(0).contains("IllegalStateException: 课表加载失败"));

        // an old map app that can't route: the user says it is the newest, and the failure is reported
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        PackageInfo oldMap = new PackageInfo();
        oldMap.packageName = "com.baidu.BaiduMap";
        // Installing only a PackageInfo with the map app's package name makes the app look
        // installed, while nothing handles its route intent.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(oldMap);
        final BossPage page = BossPage.open(WebNormalActivity.class);
        page.call(() -> page.boss.openBaiduMap(
                "{\"dlat\":30.52,\"dlon\":114.31,\"appName\":\"boss\",\"region\":\"武汉\",\"mode\":\"driving\"}"));
        // The launch failure is expected to show the update prompt rather than crash the page.
        AlertDialog upgrade = (AlertDialog) BossPage.dialog();
        assertEquals("抱歉，无法打开导航，请更新最新版百度地图。",
                ((TextView) upgrade.findViewById(android.R.id.message)).getText().toString());
        // The negative button is the choice that leads to the second report. idle() then runs
        // whatever the click posted before the files are counted.
        upgrade.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        BossPage.idle();
        // Two files are expected: the worker's crash and the reported one. The texts are joined,
        // so the order in which listFiles returns them does not matter.
        assertEquals(2, reports().size());
        assertTrue(String.join("", reports()).contains("(reported)"));
        assertTrue(String.join("", reports()).contains("ActivityNotFoundException"));
    }
}
