/*
 * Drives the chat bridge commands of HYBJsObjCModelBoss against a chat server at
 * chat.imapp.example, from the page side and from the server side. chat lets a test act as another
 * client: it can register users, send messages, take a token or delete an account. The page side
 * then sees the effects through callback scripts, unread counts, connection codes and the
 * notification manager. Each test uses fresh random user names, so runs don't collide on the
 * server. logout after each test ends any session the test left open.
 */
package com.briveno.wukongzhujiao;

import static com.briveno.wukongzhujiao.BossPage.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calroria.callback.ConnectionListener;
import com.calroria.chat.ImManagerHolder;
import com.calroria.model.IMConversation;
import com.calroria.ui.IMChatActivity;
import com.calroria.ui.IMMainActivity;
import com.calroria.ui.UiContextProvider;
import com.calroria.util.UserInfoCache;
import com.hyphenate.chat.EMClient;
import com.solvelio.Activity.WebNormalActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** A chat notification's click, the em… commands of a page, the chat session, against the stand-in chat service. */
@RunWith(RobolectricTestRunner.class)
public class ChatCommandsTest {

    @After
    public void logout() {
        // EMClient's session is shared across tests, so a login left by one test would otherwise
        // carry into the next.
        EMClient.getInstance().logout(true);
    }

    /** A request to the chat service as user (basic auth, password pw; null for none). */
    private static void chat(String method, String path, String user, JSONObject body) throws Exception {
        // Fails through the assertion below on any response code of 400 or more, with the path and
        // the code as its message.
        HttpURLConnection c = (HttpURLConnection) new URL("https://chat.imapp.example" + path).openConnection();
        c.setRequestMethod(method);
        if (user != null) {
            // All test users share the password pw, so only the user name varies.
            c.setRequestProperty("Authorization", "Basic "
                    + Base64.encodeToString((user + ":pw").getBytes("UTF-8"), Base64.NO_WRAP));
        }
        if (body != null) {
            c.setRequestProperty("Content-Type", "application/json");
            c.setDoOutput(true);
            c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        }
        // getResponseCode sends the request, including any body written above.
        assertTrue(path + " " + c.getResponseCode(), c.getResponseCode() < 400);
    }

    private static String newName() {
        // u plus the first 8 characters of a random UUID, for example u3f2a9c01.
        return "u" + UUID.randomUUID().toString().substring(0, 8);
    }

    private static boolean shows(View view, String text) {
        // Matches the whole text exactly. The search goes depth-first and stops at the first view
        // that shows it.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void sessionAndProfileCommands() throws Exception {
        final BossPage page = BossPage.open(WebNormalActivity.class);
        final String me = newName();
        final String user = "{\"username\":\"" + me + "\",\"password\":\"pw\"}";
        // The first registration succeeds with an empty callback. The second, with the same name,
        // gets the server's error text as its argument.
        page.call(() -> page.boss.emRegister(user));
        waitFor(() -> "javascript:nativeCore.emRegisterCallback()".equals(page.js()));
        page.call(() -> page.boss.emRegister(user));
        waitFor(() -> "javascript:nativeCore.emRegisterCallback('用户已存在')".equals(page.js()));
        // No session yet, so auto-login is off.
        assertFalse(page.boss.emIsAutoLogin());
        page.call(() -> page.boss.emLogin("{\"username\":\"" + me + "\",\"password\":\"\"}"));
        // The empty password is rejected without waiting on the server, so js() can be checked at
        // once instead of through waitFor.
        assertEquals("javascript:nativeCore.emLoginCallback(\"密码不能为空\")", page.js());
        page.call(() -> page.boss.emLogin("{\"username\":\"" + me + "\",\"password\":\"wrong\"}"));
        waitFor(() -> "javascript:nativeCore.emLoginCallback(\"登录失败：invalid password\")".equals(page.js()));
        page.call(() -> page.boss.emLogin(user));
        waitFor(() -> "javascript:nativeCore.emLoginCallback()".equals(page.js()));
        // Only the successful login turns auto-login on; the failed attempts before it did not.
        assertTrue(page.boss.emIsAutoLogin());

        page.call(() -> page.boss.emSetNickname("{\"nickname\":\"王老师\"}"));
        page.call(() -> page.boss.emSetPortrait("{\"portrait\":\"https://app.example/w.png\"}"));
        // Nickname and portrait are read back from UserInfoCache, keyed by the logged-in user's
        // name.
        assertEquals("王老师", UserInfoCache.getInstance().getUserInfo(page.activity, me).nickname);
        assertEquals("https://app.example/w.png", UserInfoCache.getInstance().getUserInfo(page.activity, me).avatarUrl);
        page.call(() -> page.boss.emClearMyNickAvatar());
        // Clearing leaves empty strings, not null.
        assertEquals("", UserInfoCache.getInstance().getUserInfo(page.activity, me).nickname);
        assertEquals("", UserInfoCache.getInstance().getUserInfo(page.activity, me).avatarUrl);
        // list returns null when the crash directory under the files dir does not exist, so no
        // crash file was written during these calls.
        assertEquals(null, new File(page.activity.getFilesDir(), "crash").list());

        page.call(() -> page.boss.emLogout());
        assertEquals("javascript:nativeCore.emLogoutCallback()", page.js());
        assertFalse(page.boss.emIsAutoLogin());

        // the session ended from elsewhere: a login on another device (206), the account removed (207)
        final List<Integer> codes = new CopyOnWriteArrayList<>();
        // The listener is called from the chat client's threads while waitFor reads codes on the
        // test thread, hence the thread-safe list declared above.
        ConnectionListener listener = new ConnectionListener() {
            public void onConnected() {
            }

            public void onDisconnected(int code) {
                codes.add(code);
            }
        };
        ImManagerHolder.getInstance().addConnectionListener(listener);
        page.call(() -> page.boss.emLogin(user));
        waitFor(() -> page.boss.emIsAutoLogin());
        // Taking a token for the same user over HTTP counts as a login elsewhere. The session sees
        // disconnect code 206, and auto-login ends.
        chat("POST", "/token", null, new JSONObject(user));
        waitFor(() -> codes.contains(206) && !page.boss.emIsAutoLogin());
        page.call(() -> page.boss.emLogin(user));
        waitFor(() -> page.boss.emIsAutoLogin());
        // Deleting the account, authenticated as that user, gives code 207.
        chat("DELETE", "/users/" + me, me, null);
        waitFor(() -> codes.contains(207) && !page.boss.emIsAutoLogin());
        // Removed again, since ImManagerHolder is shared with later tests.
        ImManagerHolder.getInstance().removeConnectionListener(listener);
    }

    @Test
    public void conversationCommandsAndANotificationsClick() throws Exception {
        final String me = newName();
        final String peer = newName();
        // Both users are created through the server, so this test needs no emRegister round trip.
        chat("POST", "/users", null, new JSONObject().put("username", me).put("password", "pw"));
        chat("POST", "/users", null, new JSONObject().put("username", peer).put("password", "pw"));
        final BossPage page = BossPage.open(WebNormalActivity.class);
        page.call(() -> page.boss.emLogin("{\"username\":\"" + me + "\",\"password\":\"pw\"}"));
        waitFor(() -> "javascript:nativeCore.emLoginCallback()".equals(page.js()));

        // The peer sends a text to me. It reaches the page's session asynchronously, hence the
        // wait on the unread count.
        chat("POST", "/messages", peer, new JSONObject().put("to", me).put("type", "TXT")
                .put("body", new JSONObject().put("text", "明天上课")));
        waitFor(() -> page.boss.emGetUnreadMessageCount() == 1);
        JSONObject row = new JSONArray(page.boss.emGetConversionList()).getJSONObject(0);
        assertEquals(peer, row.getString("userId"));
        // The same chatType 1 is what the page passes to emOpenChatActivity below.
        assertEquals(1, row.getInt("chatType"));
        assertEquals("明天上课", row.getString("content"));

        page.call(() -> page.boss.emOpenChatActivity("{\"userId\":\"" + peer + "\",\"chatType\":1}"));
        // The command only starts an intent. Its target and userId extra are checked without
        // building the chat window.
        Intent chat = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(IMChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(peer, chat.getStringExtra("userId"));
        page.call(() -> page.boss.emOpenConversionsNaWin());
        Intent list = shadowOf(page.activity).getNextStartedActivity();
        // The conversation list window is really built from the intent. waitFor gives its loading
        // time to show the message text.
        final ActivityController<IMMainActivity> conversations = Robolectric.buildActivity(IMMainActivity.class, list)
                .setup();
        waitFor(() -> shows(conversations.get().getWindow().getDecorView(), "明天上课"));

        page.call(() -> page.boss.emSendChatTxtMessage("{\"userId\":\"" + peer + "\",\"txt\":\"收到\"}"));
        waitFor(() -> "javascript:nativeCore.emSendChatTxtMessageCallback()".equals(page.js()));
        page.call(() -> page.boss.emClearUnread(peer));
        // The unread count is 0 as soon as emClearUnread returns.
        assertEquals(0, page.boss.emGetUnreadMessageCount());

        // the user leaves the app; a chat notification, tapped: the page then finds the chat to open
        conversations.pause().stop();
        // Both windows are paused and stopped before the message is notified, and the notification
        // is then found in the notification manager below.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(page.activity);
        ShadowInstrumentation.getInstrumentation().callActivityOnStop(page.activity);
        IMConversation c = ImManagerHolder.getInstance().getConversations().get(peer);
        UiContextProvider.getInstance().getManager().notifyMessage(c.getAllMessages().get(0));
        NotificationManager nm = (NotificationManager) page.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's content PendingIntent is unwrapped to the Intent it was built with,
        // and that Intent starts HandleNotifyClickActivity as a tap would.
        Intent tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        Activity click = Robolectric.buildActivity(HandleNotifyClickActivity.class, tap).setup().get();
        // The click window starts the launcher activity and finishes itself. The chat to open is
        // left as notify-click data that the page reads next.
        assertEquals(AppStartActivity.class.getName(),
                shadowOf(click).getNextStartedActivity().getComponent().getClassName());
        assertTrue(click.isFinishing());
        assertEquals("{\"userId\":\"" + peer + "\",\"chatType\":1}", page.boss.emGetNotifyClickData());
        page.call(() -> page.boss.emClearNotifyClickData());
        assertEquals("", page.boss.emGetNotifyClickData());
        // emNotifyRetset is spelled as the bridge declares it. Afterwards no notification is left.
        page.call(() -> page.boss.emNotifyRetset());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        page.call(() -> page.boss.emDeleteConversation(peer));
        // Deleting the only conversation leaves an empty JSON array.
        assertEquals("[]", page.boss.emGetConversionList());
    }
}
