/*
 * Exercises the library's base screens under Robolectric: GuideActivity and UpdateActivity through
 * subclasses that fill in their hooks and record calls instead of starting anything, and
 * WebActivity and InputServerIpActivity as they are. Update tests set the storage state first and
 * then poll with PageLog.until, because the update finishes asynchronously. PageLog is installed
 * as the WebView shadow, so pages load without running. The swipe helper feeds SildingFinishLayout
 * synthetic touch events and then lets its slide animation run out.
 */
package com.solvelio.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.solvelio.HybridCore.AppPrefs;
import com.solvelio.HybridCore.HyWebFrame;
import com.solvelio.HybridCore.HybridJsBridge;
import com.solvelio.CusWidget.SildingFinishLayout;
import com.solvelio.InputServerIpActivity;
import com.solvelio.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** The screens offered for subclassing, subclassed as an app does, and the ones offered for plain use. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageLog.class)
public class BaseScreensTest {

    /**
     * Counts calls to openNextScreen in place of starting a screen, so the test sees when the
     * guide moves on.
     */
    public static class AppGuide extends GuideActivity {
        int opened;

        @Override
        protected void openNextScreen(Intent intent) {
            opened++;
        }
    }

    /**
     * Supplies the names and paths UpdateActivity works with: the package and version file live
     * under getHybridDir on external storage, getStartPage points into the unpacked tree, and
     * launchMainPage only records that it ran.
     */
    public static class AppUpdate extends UpdateActivity {
        boolean launched;

        @Override
        protected String getRootPath() {
            return "https://upgrade.example/_hybrid_2_1";
        }

        @Override
        protected String getStartPage() {
            return "file:" + getHybridDir() + "/upZip/HuaTi_boss/boss/index.html";
        }

        @Override
        protected String getHybridDir() {
            return Environment.getExternalStorageDirectory() + "/_hybrid";
        }

        @Override
        protected String getVersionFileName() {
            return "huati_boss_version.json";
        }

        @Override
        protected String getPackageFileName() {
            return "HuaTi_boss.zip";
        }

        @Override
        protected void launchMainPage() {
            launched = true;
        }
    }

    @Test
    public void guidePagesThroughItsImagesAndOpensTheNextScreenOnTheLast() {
        // The guideList extra is a bracketed, comma-separated list of the three drawable resource
        // ids.
        Intent intent = new Intent().putExtra("guideList",
                "[" + R.drawable.loading_1 + "," + R.drawable.loading_2 + "," + R.drawable.loading_3 + "]");
        AppGuide guide = Robolectric.buildActivity(AppGuide.class, intent).setup().get();
        ViewPager pager = (ViewPager) guide.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        // Moving to index 1 must not open the next screen; reaching index 2, the last of 3, opens
        // it exactly once.
        pager.setCurrentItem(1);
        assertEquals(0, guide.opened);
        pager.setCurrentItem(2);
        assertEquals(1, guide.opened);
    }

    @Test
    public void updateDownloadsAndUnzipsThePackageThenLaunchesTheMainPage() throws Exception {
        // With storage mounted, the package can be written and unpacked under getHybridDir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final AppUpdate update = Robolectric.buildActivity(AppUpdate.class).setup().get();
        PageLog.until("the main page is launched", () -> update.launched);

        // After a good package, the web root stored in AppPrefs is the local start page, and the
        // unpacked config.json and the version file exist.
        assertEquals(update.getStartPage(), AppPrefs.getWebRoot(update));
        assertTrue(new File(update.getHybridDir(), "upZip/HuaTi_boss/boss/config.json").isFile());
        assertTrue(new File(update.getHybridDir(), "huati_boss_version.json").isFile());

        // The second run meets a package file that is not a zip; it must show the unzip failure
        // toast and store the remote root plus /HuaTi as web root in place of the local page.
        FileOutputStream broken = new FileOutputStream(new File(update.getHybridDir(), "HuaTi_boss.zip"));
        broken.write("no zip".getBytes());
        broken.close();
        final AppUpdate again = Robolectric.buildActivity(AppUpdate.class).setup().get();
        PageLog.until("the remote pages are launched", () -> again.launched);
        assertEquals("数据解压失败！", ShadowToast.getTextOfLatestToast());
        assertEquals(update.getRootPath() + "/HuaTi", AppPrefs.getWebRoot(again));
    }

    @Test
    public void updateWithoutStorageLaunchesTheRemotePages() {
        // Without storage the update shows the no-storage toast and stores the remote root plus
        // /HuaTi, then still launches.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        final AppUpdate update = Robolectric.buildActivity(AppUpdate.class).setup().get();
        PageLog.until("the remote pages are launched", () -> update.launched);
        assertEquals("sd卡不可用", ShadowToast.getTextOfLatestToast());
        assertEquals(update.getRootPath() + "/HuaTi", AppPrefs.getWebRoot(update));
    }

    @Test
    public void updateUnzipsAFileAtThePackageRoot() throws Exception {
        // The package's only entry sits at its root with no folder entry before it, and it must
        // still unzip into the target folder.
        File zip = new File(Environment.getExternalStorageDirectory(), "root.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("index.html"));
        out.write("<html></html>".getBytes());
        out.close();
        File dir = new File(Environment.getExternalStorageDirectory(), "upZip");
        dir.mkdirs();
        // The activity is built but not set up, so onCreate does not start an update; the target
        // is passed with a trailing slash.
        Robolectric.buildActivity(AppUpdate.class).get().unzipPackage(zip, dir.getPath() + "/");
        // 13 is the byte length of "<html></html>", so the entry was copied whole.
        assertEquals(13, new File(dir, "index.html").length());
    }

    @Test
    public void webActivityShowsItsPageWithTheBridge() {
        Intent intent = new Intent().putExtra("url", "https://upgrade.example/_hybrid_2_1/HuaTi/boss/index.html");
        WebActivity screen = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        // The WebView sits inside the frame's refreshable view and is read from there.
        WebView web = ((HyWebFrame) screen.findViewById(R.id.hyWebFrame)).webView.getRefreshableView();
        assertEquals("https://upgrade.example/_hybrid_2_1/HuaTi/boss/index.html", shadowOf(web).getLastLoadedUrl());
        // The page is loaded from the url extra, and the bridge must be registered under the name
        // NativeObj.
        assertTrue(shadowOf(web).getJavascriptInterface("NativeObj") instanceof HybridJsBridge);
    }

    /** A finger on the layout at these x positions, step ms apart, then lifted; the slide's animation then runs out. */
    private static void swipe(SildingFinishLayout layout, int step, int... xs) {
        // All events share down time t, and event i is stamped t + step * i, so step sets how fast
        // the finger moves.
        long t = SystemClock.uptimeMillis();
        // Sends xs.length + 1 events, clamping the index to the last x: for 100, 120, 140, 160
        // that is a down at 100, moves to 120, 140 and 160, and an up at 160.
        for (int i = 0; i <= xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + step * i, action, xs[Math.min(i, xs.length - 1)], 50, 0));
        }
        // Moves the clock 2 s on, so the scroll started by the lift has run its course by the time
        // computeScroll is called.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        layout.computeScroll();
        layout.computeScroll();
    }

    @Test
    public void webActivityClosesOnAFlingRightNotOnAFlickBack() {
        Intent intent = new Intent().putExtra("url", "https://upgrade.example/_hybrid_2_1/HuaTi/boss/index.html");
        // visible() attaches the window, so the layout is measured before the swipes reach it.
        WebActivity screen = Robolectric.buildActivity(WebActivity.class, intent).setup().visible().get();
        SildingFinishLayout layout = (SildingFinishLayout) screen.findViewById(R.id.sildingFinishLayout);
        swipe(layout, 50, 100, 140, 180, 220, 200, 160, 140); // a slow drag right, then a flick back
        // The drag back must leave the screen open and the parent scrolled back to 0.
        assertFalse(screen.isFinishing());
        assertEquals(0, ((View) layout.getParent()).getScrollX());
        swipe(layout, 10, 100, 120, 140, 160); // a short fast fling right
        assertTrue(screen.isFinishing());
    }

    @Test
    public void inputServerIpShowsTheSavedAddress() {
        // Only the first and last fields are saved, so the middle two must show their defaults,
        // 168 and 1 as the expected string shows.
        RuntimeEnvironment.getApplication().getSharedPreferences("server_ip", Context.MODE_PRIVATE).edit()
                .putString("edIp0", "10").putString("edIp3", "7").commit();
        InputServerIpActivity screen = Robolectric.buildActivity(InputServerIpActivity.class).setup().get();
        String ip = "";
        for (int id : new int[]{R.id.edIp0, R.id.edIp1, R.id.edIp2, R.id.edIp3}) {
            ip += "." + ((EditText) screen.findViewById(id)).getText();
        }
        assertEquals(".10.168.1.7", ip);
    }
}
