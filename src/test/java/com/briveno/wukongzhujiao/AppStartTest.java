/*
 * Exercises the launch path end to end. The launcher activity gets its page config from the server
 * and loads the first page, either online or from an unpacked local copy. It also asks for an
 * HybService that downloads and unzips the page bundle. launch is the shared entry; it polls until
 * the activity has a webFrame or an alert dialog shows. runService then drives the requested
 * service to completion on a real thread. Files under the app's hybrid_boss directory carry over
 * from one launch to the next, so each test depends on the order of its own steps.
 */
package com.briveno.wukongzhujiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.lzy.okgo.OkGo;
import com.solvelio.CusWidget.ActionbarBack;
import com.solvelio.HybridCore.HybService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import okhttp3.OkHttpClient;

/** The start from the launcher: AppContext and AppStartActivity against the stand-in server, and the first page's bridge. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * The manifest's Application, which the first test checks is an AppContext.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The manifest's launcher, started as the device starts it, until its first page loads or a dialog shows. */
    private AppStartActivity launch() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        AppStartActivity a = (AppStartActivity) Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(AppStartActivity.class), intent)
                .setup().get();
        // At most 400 rounds of 50 ms. The loop ends when the activity has set its webFrame or
        // when any alert dialog exists, so callers must check which of the two happened.
        for (int i = 0; i < 400 && a.webFrame == null && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return a;
    }

    private static WebView web(AppStartActivity a) {
        // Assumes webFrame is set; after a launch that ended on a dialog this throws
        // NullPointerException.
        return a.webFrame.webView.getRefreshableView();
    }

    /** Runs the HybService that the start asked for, waking its task from its 15 s sleep. */
    private void runService(Intent sent) throws Exception {
        assertEquals(HybService.class.getName(), sent.getComponent().getClassName());
        // A one-slot array, so the executor lambda can hand the thread it created back to this
        // method for the join below.
        final Thread[] worker = new Thread[1];
        // The AsyncTask runs on a fresh real thread instead of Robolectric's paused executor.
        // Interrupting it right after start is what ends the sleep early.
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            worker[0] = new Thread(r);
            worker[0].start();
            worker[0].interrupt();
        });
        HybService service = Robolectric.buildService(HybService.class, sent).create().startCommand(0, 1).get();
        // Reset right after the service starts, so later AsyncTasks in the same test use the
        // default executor again.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Waits up to 30 s for the download and unzip. It then idles the main looper so the task's
        // posted results, including stopSelf, run before the assertion.
        worker[0].join(30000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void launcherShowsFirstPageOnlineThenFromLocalCopyUntilANewerVersion() throws Exception {
        assertTrue(app instanceof AppContext);
        // Zeroed first, so the assertions below prove that this start set these static styles
        // rather than an earlier test.
        ActionbarBack.defaultBackgroundColor = 0;
        ActionbarBack.titleTextSize = 0;
        AppStartActivity first = launch();
        assertEquals("https://upgrade.example/_hybrid_2_1/HuaTi/boss/index.html", shadowOf(web(first)).getLastLoadedUrl());
        assertEquals(0xff3399ff, ActionbarBack.defaultBackgroundColor);
        assertEquals(18, ActionbarBack.titleTextSize);
        // Advancing the paused clock by 15 s runs any delayed task the start posted. The assertion
        // then shows that none of them opened an alert dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("no time-out dialog over the page", null, ShadowAlertDialog.getLatestAlertDialog());

        // The first launch queued a start of HybService. Running it leaves the unpacked bundle
        // under upZip in the app's private hybrid_boss directory.
        runService(shadowOf(app).getNextStartedService());
        File copy = new File(app.getDir("hybrid_boss", Context.MODE_PRIVATE), "upZip/HuaTi_boss");
        assertTrue(new File(copy, "boss/index.html").isFile());
        AppStartActivity second = launch();
        // With the copy in place, the second launch loads the page from the file system and asks
        // for no further service start.
        assertEquals("file:" + copy + "/boss/index.html", shadowOf(web(second)).getLastLoadedUrl());
        assertEquals(null, shadowOf(app).getNextStartedService());

        // A POST to bump makes the server report a newer version. Its reply body is the version
        // file that the final unzip must produce.
        HttpURLConnection bump = (HttpURLConnection) new URL("https://upgrade.example/_hybrid_2_1/bump").openConnection();
        bump.setRequestMethod("POST");
        String newer = new String(bump.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        AppStartActivity third = launch();
        // The newer server version sends the third launch back to the online page and queues
        // another service start.
        assertEquals("https://upgrade.example/_hybrid_2_1/HuaTi/boss/index.html", shadowOf(web(third)).getLastLoadedUrl());
        Intent update = shadowOf(app).getNextStartedService();
        // a download that is no zip leaves the unpacked copy as it was
        runService(new Intent(update).putExtra("downloadUrl", "https://upgrade.example/_hybrid_2_1/huati_boss_version.json"));
        assertTrue(new File(copy, "boss/index.html").isFile());
        runService(update);
        // The real download replaces the copy's version file with the one the server returned from
        // bump.
        assertEquals(newer, Files.readString(new File(copy, "huati_boss_version.json").toPath()));
    }

    @Test
    public void keptZipWithARootFileIsUnpackedAndAnIncompleteLocalConfigShowsTheDialog() throws Exception {
        launch();
        // The first launch and its service leave both the kept zip HuaTi_boss.zip and the unpacked
        // copy.
        runService(shadowOf(app).getNextStartedService());
        File dir = app.getDir("hybrid_boss", Context.MODE_PRIVATE);
        File copy = new File(dir, "upZip/HuaTi_boss");
        // Moving the copy away makes the next launch unpack again from the kept zip.
        copy.renameTo(new File(dir, "gone"));
        File zip = new File(dir, "HuaTi_boss.zip"), withRootFile = new File(dir, "root.zip");
        // Rewrites the zip entry by entry and appends an empty readme.txt as a root-level entry
        // outside every folder.
        try (ZipFile in = new ZipFile(zip); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(withRootFile))) {
            for (ZipEntry e : Collections.list(in.entries())) {
                out.putNextEntry(new ZipEntry(e.getName()));
                in.getInputStream(e).transferTo(out);
            }
            out.putNextEntry(new ZipEntry("readme.txt"));
        }
        // Swapped in under the kept zip's name, so the launch finds it where it looks.
        withRootFile.renameTo(zip);
        assertEquals("file:" + copy + "/boss/index.html", shadowOf(web(launch())).getLastLoadedUrl());
        // The root file lands directly under upZip, beside the HuaTi_boss folder.
        assertTrue(new File(dir, "upZip/readme.txt").isFile());

        // A local config holding only data_init_html. With it the launch sets no webFrame and
        // shows the error dialog instead.
        Files.writeString(new File(copy, "boss/config.json").toPath(), "{\"data_init_html\":\"boss/index.html\"}");
        AppStartActivity a = launch();
        assertEquals(null, a.webFrame);
        assertEquals("网络无响应", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void unreachableServerGivesFailureThenTimeoutDialogUnlessTheConfigIsCached() throws Exception {
        // OkGo's client is process-wide, so the online one is kept to be put back later in the
        // test.
        OkHttpClient online = OkGo.getInstance().getOkHttpClient();
        // A DNS that throws for every host makes each request fail at once without touching the
        // network.
        OkHttpClient offline = new OkHttpClient.Builder().dns(host -> {
            throw new UnknownHostException(host);
        }).build();
        OkGo.getInstance().setOkHttpClient(offline);
        AppStartActivity a = launch();
        assertEquals("网络无响应", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        AlertDialog timeout = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("访问超时，请检查网络！", shadowOf(timeout).getMessage().toString());
        // The negative button of the time-out dialog finishes the launcher activity.
        timeout.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());

        OkGo.getInstance().setOkHttpClient(online);
        // Clears the recorded dialogs, so the null check below sees only dialogs from the cached
        // launch.
        ShadowAlertDialog.reset();
        // This online launch leaves a config behind. The offline launch after it loads the online
        // page URL without any dialog.
        launch();
        OkGo.getInstance().setOkHttpClient(offline);
        AppStartActivity cached = launch();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("https://upgrade.example/_hybrid_2_1/HuaTi/boss/index.html", shadowOf(web(cached)).getLastLoadedUrl());
    }

    @Test
    public void firstPageCallsReachTheAppBridge() throws Exception {
        final WebView web = web(launch());
        final HYBJsObjCModelBoss boss = (HYBJsObjCModelBoss) shadowOf(web).getJavascriptInterface("NativeObj");
        final String[] answers = new String[2];
        // The bridge methods are called off the main thread, as the WebView's JavaScript thread
        // would call them. The answers array carries their results back, and join makes them
        // visible here.
        Thread page = new Thread(() -> {
            boss.sendNotifyMessage("{\"key\":\"k\",\"value\":\"v\"}");
            answers[0] = boss.getSystemInforms();
            answers[1] = boss.emGetConversionList();
        });
        page.start();
        page.join();
        // The script from sendNotifyMessage becomes the last loaded URL only after the main looper
        // runs its queued work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:notifyNewMessage('k', 'v')", shadowOf(web).getLastLoadedUrl());
        assertEquals("[]", answers[0]);
        assertEquals("[]", answers[1]);
    }
}
