package com.solvelio.HybridCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.solvelio.CusWidget.ActionbarBack;
import com.solvelio.callback.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.OkHttpClient;

/**
 * The hybrid package start (job J1), with ConfigManager.init called as AppStartActivity calls it, against the
 * stand-in server: online first, HybService's download, the local copy, a newer version, and an unreadable config.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigManagerStartTest {
    private static final String HOST = "https://upgrade.example/_hybrid_2_1";

    private Activity activity;
    private File dir;
    private String data;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        dir = activity.getDir("hybrid_boss", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        OkGo.getInstance().setOkHttpClient(null);
    }

    /** AppStartActivity's call (HybridJsBridge stands for the app's bridge, a framework icon for its own). */
    private void start() throws Exception {
        data = null;
        ConfigManager.getInstance().init(activity, HOST, "/HuaTi", dir.getAbsolutePath(),
                "file:" + dir.getAbsolutePath() + "/upZip/HuaTi_boss", "huati_boss_version.json", "HuaTi_boss.zip",
                "/boss/config.json", HybridJsBridge.class, "com.briveno.wukongzhujiao",
                android.R.drawable.sym_def_app_icon, new Marker() {
                }, new ConfigManager.DataReadyListener() {
                    @Override
                    public void onDataReady(String hbdata) {
                        data = hbdata;
                    }
                });
        for (int i = 0; i < 400 && data == null && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * Runs the HybService that the start asked for, as the system would start it. Its task sleeps 15 s before the
     * download and goes on when woken, so the test wakes it.
     */
    private void runService() throws Exception {
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(HybService.class.getName(), sent.getComponent().getClassName());
        final Thread[] worker = new Thread[1];
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            worker[0] = new Thread(r);
            worker[0].start();
            worker[0].interrupt();
        });
        HybService service = Robolectric.buildService(HybService.class, sent).create().startCommand(0, 1).get();
        ShadowPausedAsyncTask.overrideExecutor(null);
        worker[0].join(30000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private static String http(String method, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(HOST + path).openConnection();
        c.setRequestMethod(method);
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(dir, path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void firstStartUsesOnlineRootAndDownloadsPackage() throws Exception {
        start();
        assertEquals("boss/index.html", data);
        assertEquals(HOST + "/HuaTi", AppPrefs.getWebRoot(activity));
        assertEquals(0xff3399ff, ActionbarBack.defaultBackgroundColor);
        assertEquals(18, ActionbarBack.titleTextSize);
        assertEquals(15, ActionbarBack.buttonTextSize);
        assertEquals(0xffffffff, ActionbarBack.titleTextColor);

        runService();
        String served = http("GET", "/huati_boss_version.json");
        assertEquals(served, read("huati_boss_version.json"));
        assertTrue(new File(dir, "upZip/HuaTi_boss/boss/config.json").isFile());
        assertTrue(new File(dir, "upZip/HuaTi_boss/boss/index.html").isFile());
    }

    @Test
    public void sameVersionStartsFromLocalCopy() throws Exception {
        start();
        runService();
        start();
        assertEquals("boss/index.html", data);
        assertEquals("file:" + dir.getAbsolutePath() + "/upZip/HuaTi_boss", AppPrefs.getWebRoot(activity));
        assertFalse(new File(dir, "HuaTi_boss.zip").exists());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void newerVersionGoesOnlineAndReplacesCopy() throws Exception {
        start();
        runService();
        String newer = http("POST", "/bump");
        start();
        assertEquals("boss/index.html", data);
        assertEquals(HOST + "/HuaTi", AppPrefs.getWebRoot(activity));

        runService();
        assertEquals(newer, read("huati_boss_version.json"));
        assertEquals(newer, read("upZip/HuaTi_boss/huati_boss_version.json"));
    }

    @Test
    public void unreadableConfigFallsBackToCacheElseDialog() throws Exception {
        OkHttpClient offline = new OkHttpClient.Builder().dns(host -> {
            throw new UnknownHostException(host);
        }).build();
        OkGo.getInstance().setOkHttpClient(offline);
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("网络无响应", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        OkGo.getInstance().setOkHttpClient(null);
        ShadowAlertDialog.reset();
        start();
        OkGo.getInstance().setOkHttpClient(offline);
        start();
        assertEquals("boss/index.html", data);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }
}
