/*
 * Drives the bridge commands a web page calls (through `page.boss`) in Robolectric, then works the
 * native views they open and checks the `javascript:nativeCore…` URL sent back to the page. One
 * test opens the input window, fills it through `setInputWinHint`, adds an emoji and sends.
 * Another logs in to the chat client and fills chat lists, both in a standalone window and inside
 * a tab fragment, through `setChatTabList`. A third opens the share dialog before and after WeChat
 * is installed. The `@After` logout ends any chat session a test opened, and the share test writes
 * bitmaps through the `DevicePng` shadow.
 */
package com.briveno.wukongzhujiao;

import static com.briveno.wukongzhujiao.BossPage.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calroria.ui.widget.TabChatView;
import com.hyphenate.chat.EMClient;
import com.solvelio.Activity.WebNormalActivity;
import com.solvelio.CusWidget.TabFragment;
import com.solvelio.HybridCore.HyWebFrame;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

import javax.imageio.ImageIO;

/** The input window, the chat lists, the share dialog, each as a page calls HYBJsObjCModelBoss. */
@RunWith(RobolectricTestRunner.class)
public class InputChatShareTest {

    @Test
    public void inputWindowSendsTextWithEmojiToThePage() throws Exception {
        // `host.opened()` is read only after the command has run, so the window it returns is the
        // one `openInputWin` started.
        final BossPage host = BossPage.open(WebNormalActivity.class);
        host.call(new Runnable() {
            public void run() {
                host.boss.openInputWin("{\"path\":\"boss/comment.html\",\"title\":\"评论\",\"umengPageName\":\"comment\"}");
            }
        });
        final BossPage win = host.opened();
        win.call(new Runnable() {
            public void run() {
                // The value prefills the field and becomes the start of the sent text;
                // `isOpenKeyboard` true is what the focus and soft-input check below relies on.
                win.boss.setInputWinHint("{\"hint\":\"说点什么\",\"value\":\"你好\",\"isOpenKeyboard\":true}");
            }
        });
        // These child indexes fix the layout order: `inputContent` holds the input row at 0 and
        // the emoji panel at 1, and the row holds the field, emoji toggle and send button at 0, 1
        // and 2; reordering the layout breaks every lookup here.
        ViewGroup input = (ViewGroup) win.activity.findViewById(R.id.inputContent);
        ViewGroup row = (ViewGroup) input.getChildAt(0);
        EditText field = (EditText) row.getChildAt(0);
        assertEquals("说点什么", field.getHint().toString());
        assertTrue("the page opens the keyboard", field.hasFocus() && shadowOf((InputMethodManager)
                win.activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());

        // Tapping the emoji toggle must make the panel visible before a page of emoji can be taken
        // from it.
        row.getChildAt(1).performClick();
        View emoji = input.getChildAt(1);
        assertEquals(View.VISIBLE, emoji.getVisibility());
        ViewPager pager = (ViewPager) ((ViewGroup) emoji).getChildAt(0);
        // `instantiateItem` asks the adapter for page 0 directly, so the test gets its `GridView`
        // without waiting on the pager's layout.
        GridView page = (GridView) pager.getAdapter().instantiateItem(pager, 0);
        // Position 0 of the first page inserts "[微笑]" after the prefilled value, and "!" is
        // appended after it: "你好" + "[微笑]" + "!" gives the expected "你好[微笑]!".
        page.performItemClick(null, 0, 0);
        field.append("!");
        // The send button passes the whole field text to the page as one quoted string argument.
        row.getChildAt(2).performClick();
        assertEquals("javascript:nativeCore.inputWinSend(\"你好[微笑]!\")", win.js());
    }

    /**
     * Two groups as an array of arrays: group 0 holds one notice row with an unread count, and
     * group 1 holds one row with a time and a two-entry menu. `tapAndChoose` works on group 1, row
     * 0, menu entry 1.
     */
    private static final String ROWS = "[[{\"name\":\"系统通知\",\"content\":\"放假[微笑]\",\"unread\":3}],"
            + "[{\"name\":\"张老师\",\"content\":\"收到\",\"time\":\"10:20\",\"menu\":[\"置顶\",\"删除\"]}]]";

    /**
     * Both chat-list forms must report taps alike: a click gives `chatTabListClick(group,row)` and
     * a long-click menu choice gives `chatTabListLongClick(group,row,item)`. The `web` argument is
     * where the URLs are read, because the tab form reports to its fragment's own WebView, not to
     * the window's.
     */
    private static void tapAndChoose(ExpandableListView list, BossPage page, WebView web) {
        // Builds the row from the adapter rather than the laid-out list, so the row need not be on
        // screen.
        View row = list.getExpandableListAdapter().getChildView(1, 0, true, null, list);
        assertEquals("张老师", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
        row.performClick();
        // `idle()` runs the queued work before the last loaded URL is read; without it the click's
        // URL may not have arrived yet.
        page.idle();
        assertEquals("javascript:nativeCore.chatTabListClick(1,0)", shadowOf(web).getLastLoadedUrl());
        row.performLongClick();
        // The long click shows the row's menu as a dialog, and `dialog()` returns it. Entry 1 is
        // "删除", the second menu item in `ROWS`.
        ListView menu = (ListView) dialog().findViewById(R.id.listview);
        menu.performItemClick(null, 1, 1);
        page.idle();
        assertEquals("javascript:nativeCore.chatTabListLongClick(1,0,1)", shadowOf(web).getLastLoadedUrl());
    }

    /**
     * Logging out after each test ends a session left by `logIn`, so a later test does not start
     * logged in.
     */
    @After
    public void logout() {
        EMClient.getInstance().logout(true);
    }

    /** The page registers a user and logs in, as it does before it shows its chat lists. */
    private static void logIn(final BossPage page) throws Exception {
        // A random eight-hex-character suffix such as "u1a2b3c4d" gives every run a new user, so
        // registration does not meet a name taken by an earlier run.
        final String user = "{\"username\":\"u" + UUID.randomUUID().toString().substring(0, 8) + "\",\"password\":\"pw\"}";
        page.call(new Runnable() {
            public void run() {
                page.boss.emRegister(user);
            }
        });
        // Login waits for the registration callback, and callers wait for the login callback, so
        // the chat commands never run before the user exists and is logged in.
        page.waitJs("javascript:nativeCore.emRegisterCallback()");
        page.call(new Runnable() {
            public void run() {
                page.boss.emLogin(user);
            }
        });
        page.waitJs("javascript:nativeCore.emLoginCallback()");
    }

    @Test
    public void chatListsShowThePageRowsAndReportTapsAndMenus() throws Exception {
        final BossPage host = BossPage.open(WebNormalActivity.class);
        logIn(host);
        host.call(new Runnable() {
            public void run() {
                host.boss.openMessageListWin("{\"path\":\"boss/messages.html\",\"title\":\"消息\"}");
            }
        });
        final BossPage win = host.opened();
        // The message-list command opens `ChatListActivity`, whose `lyContent` holds the
        // `TabChatView` as its first child.
        assertTrue(win.activity instanceof ChatListActivity);
        final TabChatView chat = (TabChatView) ((LinearLayout) win.activity.findViewById(R.id.lyContent)).getChildAt(0);
        win.call(new Runnable() {
            public void run() {
                win.boss.setChatTabList(ROWS);
            }
        });
        // `ROWS` gives two groups, and group 1 must be expanded for its row to be tapped in
        // `tapAndChoose`.
        assertEquals(2, chat.chatList.getExpandableListAdapter().getGroupCount());
        assertTrue(chat.chatList.isGroupExpanded(1));
        tapAndChoose(chat.chatList, win, win.web);

        host.call(new Runnable() {
            public void run() {
                // `defaultSelTab` 2 selects the third tab, "消息", and that tab is expected to show
                // a chat list in place of its web page.
                host.boss.openChatTabMain("{\"defaultSelTab\":2,\"tabList\":["
                        + "{\"html\":\"boss/a.html\",\"hideActionbar\":false,\"title\":\"首页\"},"
                        + "{\"html\":\"boss/b.html\",\"hideActionbar\":false,\"title\":\"课程\"},"
                        + "{\"html\":\"boss/c.html\",\"hideActionbar\":false,\"title\":\"消息\"}]}");
            }
        });
        // The started intent is taken from the host and built by hand, because Robolectric records
        // started activities without launching them.
        Intent main = shadowOf(host.activity).getNextStartedActivity();
        ChatTabMainActivity tabs = Robolectric.buildActivity(ChatTabMainActivity.class, main).setup().get();
        BossPage.idle();
        // The test expects the selected tab's fragment to be the first one in the fragment
        // manager.
        final TabFragment third = (TabFragment) tabs.getSupportFragmentManager().getFragments().get(0);
        View root = third.getView();
        // The selected tab hides its web frame, and its `TabChatView` is the last child of the
        // fragment root.
        assertEquals(View.GONE, root.findViewById(R.id.hyWebFrame).getVisibility());
        final TabChatView tabChat = (TabChatView) ((ViewGroup) root).getChildAt(((ViewGroup) root).getChildCount() - 1);
        // `setChatTabList` is called on a separate thread, as a page's bridge call would arrive.
        // `join` waits for it to return, and `idle()` then runs the work it left on the main
        // looper before the views are read.
        Thread page = new Thread(new Runnable() {
            public void run() {
                ((HYBJsObjCModelBoss) third.jsBridge).setChatTabList(ROWS);
            }
        });
        page.start();
        page.join();
        BossPage.idle();
        // The tab's own WebView sits inside `HyWebFrame`'s refreshable view, and that is where the
        // tab chat's taps are expected.
        WebView tabWeb = ((HyWebFrame) root.findViewById(R.id.hyWebFrame)).webView.getRefreshableView();
        // `win` is only used to run the looper, while the URLs are read from the tab's WebView.
        // This proves the tab chat reports to its own page and not to the earlier window.
        tapAndChoose(tabChat.chatList, win, tabWeb);
    }

    /** A PNG packed as a device packs it (the host's own writes it unpacked at quality 100). */
    @Implements(Bitmap.class)
    public static class DevicePng extends ShadowLegacyBitmap {
        /**
         * Only PNG is handled here, and other formats keep the inherited behaviour. The pixels are
         * copied row by row as ARGB ints into a `BufferedImage`, which `ImageIO` then writes as a
         * compressed PNG. A 100×100 bitmap, for example, fills a 10,000-int array.
         */
        @Implementation
        @Override
        protected boolean compress(Bitmap.CompressFormat format, int quality, OutputStream out) {
            if (format != Bitmap.CompressFormat.PNG) {
                return super.compress(format, quality, out);
            }
            int w = realBitmap.getWidth();
            int h = realBitmap.getHeight();
            // `getPixels` and `setRGB` both use stride `w` and ARGB ints, so the array passes from
            // one to the other with no conversion.
            int[] pixels = new int[w * h];
            realBitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            image.setRGB(0, 0, w, h, pixels, 0, w);
            try {
                return ImageIO.write(image, "png", out);
            } catch (IOException e) {
                // A write failure maps to `false`, the result `Bitmap.compress` uses to report
                // failure.
                return false;
            }
        }
    }

    /** The thumbnail is a PNG, which the SDK takes only under its size cap. */
    @Test
    @Config(shadows = DevicePng.class)
    public void shareDialogSendsThePageToWeChat() throws Exception {
        final BossPage page = BossPage.open(WebNormalActivity.class);
        // One Runnable serves both openings, so the dialog is shown with identical data before and
        // after WeChat is installed.
        final Runnable share = new Runnable() {
            public void run() {
                page.boss.openShareDialog("{\"title\":\"期末成绩\",\"text\":\"三年级二班\",\"url\":\"https://app.example/s/1\"}");
            }
        };
        page.call(share);
        android.app.Dialog sheet = dialog();
        // With no WeChat package installed, the WeChat button is expected to show the toast and
        // leave the sheet open.
        sheet.findViewById(R.id.btnWX).performClick();
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast());
        assertTrue("the dialog stays for another choice", sheet.isShowing());
        sheet.findViewById(R.id.btnCancel).performClick();
        assertFalse(sheet.isShowing());

        // Installing the package with `WECHAT_CERT` as its signature is what lets the SDK treat
        // WeChat as present on the second try.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[]{new Signature(WECHAT_CERT)};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        page.call(share);
        dialog().findViewById(R.id.btnWX).performClick();
        // Every started activity is drained and the last one is kept, because the send intent is
        // expected to be the last one started.
        BossPage.idle();
        Intent sent = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            sent = i;
        }
        assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
        // The SDK's bundle constructor reads the request back from the extras, so its title,
        // description, URL and scene can be compared with the shared JSON.
        SendMessageToWX.Req req = new SendMessageToWX.Req(sent.getExtras());
        assertEquals("期末成绩", req.message.title);
        assertEquals("三年级二班", req.message.description);
        assertEquals("https://app.example/s/1", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        // `WXSceneSession` is the chat scene, the one the share button is expected to use.
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
    }

    /** The certificate the WeChat SDK accepts as the WeChat app's (from the SDK's own check). */
    private static final String WECHAT_CERT = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499";
}
