/*
 * Exercises the chat core against the chat service over HTTP in three areas. The first covers
 * sending and receiving text, unread counts and a notification shown while the app is in the
 * background. The second covers user info loading with its cache, plus grouping friends by letter.
 * The third covers joining and leaving a chat room. Each test creates its accounts with account(),
 * acts as the other user through server(), logs the app in through the NativeBridge and waits with
 * await(), which keeps running the main looper. js() checks the JavaScript the bridge loads into
 * the WebView and then clears it.
 */
package com.calroria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import com.calroria.callback.ChatRoomCallback;
import com.calroria.callback.MessageListener;
import com.calroria.chat.ImManager;
import com.calroria.chat.ImManagerHolder;
import com.calroria.model.IMChatRoom;
import com.calroria.model.IMConversation;
import com.calroria.model.IMMessage;
import com.calroria.model.UserInfo;
import com.calroria.ui.UiContextProvider;
import com.calroria.util.FriendGroup;
import com.calroria.util.NativeBridge;
import com.calroria.util.UserInfoCache;
import com.calroria.util.UserInfoLoader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** The chat core against the stand-in server's chat service: messages, user info, chat rooms. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImUiApplication.class)
public class ChatCoreTest {
  /**
   * me falls in u10000 to u89999 and other in u90000 to u99998, so the two names never collide.
   * The digits of other also give the notification id below.
   */
  private final String me = "u" + (10000 + new Random().nextInt(80000));
  private final String other = "u" + (90000 + new Random().nextInt(9999));
  private Activity activity;
  private WebView webView;
  private NativeBridge bridge;
  private final ImManager im = ImManagerHolder.getInstance();

  @Before public void setUp() {
    activity = Robolectric.buildActivity(Activity.class).create().get();   // created, not started: app in background
    webView = new WebView(activity);
    // The bridge reports its results by loading javascript: urls into this webView, which js()
    // reads back.
    bridge = new NativeBridge(activity, webView);
  }

  @After public void tearDown() {
    // Logs out so the next test's login starts with no session.
    bridge.logout();
  }

  /** A request to the chat service as a user (basic auth), as curl would make it. */
  static JSONObject server(String method, String path, String user, String body) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("https://chat.imapp.example" + path).openConnection();
    c.setRequestMethod(method);
    if (user != null) {
      // Basic auth with the password "pw" that every test account uses. NO_WRAP keeps the encoded
      // value on one line, as a header requires.
      c.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((user + ":pw").getBytes(), Base64.NO_WRAP));
    }
    if (body != null) {
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "application/json");
      try (OutputStream out = c.getOutputStream()) {
        out.write(body.getBytes("UTF-8"));
      }
    }
    // Statuses of 400 and above put their body on the error stream. Reading it there hands the
    // error JSON back instead of throwing; this method never checks the status itself.
    InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    for (int b; (b = in.read()) >= 0; ) {
      bytes.write(b);
    }
    return new JSONObject(bytes.toString("UTF-8"));
  }

  static void account(String user) throws Exception {
    // The response is not checked, so a name that already exists does not fail the test here.
    server("POST", "/users", null, "{\"username\":\"" + user + "\",\"password\":\"pw\"}");
  }

  static void await(Callable<Boolean> done) throws Exception {
    // Gives up after 15 s of real time. Each pass runs the main looper's pending work, checks the
    // condition and sleeps 50 ms.
    for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50)) {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.call()) {
        return;
      }
    }
    throw new AssertionError("timed out");
  }

  private void js(final String url) throws Exception {
    try {
      // await throws AssertionError on timeout. Repeating the check as assertEquals makes the
      // failure show the expected and the last loaded url.
      await(() -> url.equals(shadowOf(webView).getLastLoadedUrl()));
    } catch (AssertionError e) {
      assertEquals(url, shadowOf(webView).getLastLoadedUrl());
    }
    // Loading about:blank afterwards keeps a later js() with the same callback url from passing on
    // this stale load.
    webView.loadUrl("about:blank");
  }

  private void login(String user, String password) throws Exception {
    // The JSON is built by concatenation, so user and password must contain no quote or backslash.
    bridge.login("{\"username\":\"" + user + "\",\"password\":\"" + password + "\"}");
  }

  @Test public void j34_sendReceiveUnreadAndNotify() throws Exception {
    account(me);
    account(other);
    final List<IMMessage> received = new CopyOnWriteArrayList<>();
    MessageListener listener = new MessageListener() {
      @Override public void onMessagesReceived(List<IMMessage> list) {
        received.addAll(list);
      }

      @Override public void onCmdMessage(IMMessage msg, Object cmd) {
      }

      @Override public void onMessagesRead(List<IMMessage> list) {
      }

      @Override public void onMessagesDelivered(List<IMMessage> list) {
      }

      @Override public void onMessagesChanged(List<IMMessage> list) {
      }
    };
    // The listener is registered before login, so no message that arrives right after login is
    // missed.
    im.addMessageListener(listener);
    login(me, "pw");
    js("javascript:nativeCore.emLoginCallback()");

    // other sends the text with a push title in the em_apns_ext attributes. The notification
    // checked below must show that title.
    server("POST", "/messages", other, "{\"to\":\"" + me + "\",\"type\":\"TXT\",\"body\":{\"text\":\"你好\"},"
        + "\"attrs\":{\"em_apns_ext\":{\"em_push_title\":\"李四: 你好\"}}}");
    await(() -> received.size() == 1);
    IMMessage message = received.get(0);
    assertEquals(other, message.getFrom());
    assertEquals("你好", message.getBody().getTextBody().getMessage());
    IMConversation conversation = im.getConversations().get(other);
    // The received message counts as one unread, and markConversationRead brings it back to 0.
    assertEquals(1, conversation.getUnreadCount());
    bridge.markConversationRead(other);
    assertEquals(0, conversation.getUnreadCount());

    NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    // The id is the digits of other times 10 plus 1, so u90123 gives 901231. A notification is
    // expected because the activity was only created, which leaves the app in the background.
    Notification shown = shadowOf(nm).getNotification(Integer.parseInt(other.substring(1)) * 10 + 1);  // app in the background
    assertEquals("李四: 你好", shadowOf(shown).getContentText());

    // other's token is used below as a Bearer credential to read other's events.
    String token = server("POST", "/token", null, "{\"username\":\"" + other + "\",\"password\":\"pw\"}")
        .getString("token");
    // groupId g1 goes with the message and must come back in the event's attrs.
    bridge.sendTxtMessage("{\"userId\":\"" + other + "\",\"txt\":\"收到\",\"groupId\":\"g1\"}");
    js("javascript:nativeCore.emSendChatTxtMessageCallback()");
    // wait=5 lets the service hold the request until an event arrives. The Scanner with the \A
    // delimiter reads the whole body.
    HttpURLConnection c = (HttpURLConnection) new URL("https://chat.imapp.example/events?wait=5").openConnection();
    c.setRequestProperty("Authorization", "Bearer " + token);
    JSONObject got = new JSONObject(new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next())
        .getJSONArray("events").getJSONObject(0).getJSONObject("message");
    assertEquals(me, got.getString("from"));
    assertEquals("收到", got.getJSONObject("body").getString("text"));
    assertEquals("g1", got.getJSONObject("attrs").getString("groupId"));
    // The conversation now holds the received message and the one just sent.
    assertEquals(2, im.getConversations().get(other).getMessageCount());

    // Removing the listener keeps it from receiving messages in later tests on the same im.
    im.removeMessageListener(listener);
  }

  @Test public void j41_userInfoAndFriendLetters() throws Exception {
    account(me);
    account(other);
    // other sets its own nickname and portrait, authenticated as itself.
    server("PUT", "/users/" + other, other, "{\"nickname\":\"张三\",\"portrait\":\"https://i.imapp.example/p/3.png\"}");
    login(me, "pw");
    js("javascript:nativeCore.emLoginCallback()");

    final UserInfo[] info = new UserInfo[1];
    // The callback gets a position and the user info; only the info is kept.
    UserInfoLoader.getInstance().loadUserInfo(activity, other, (position, userInfo) -> info[0] = userInfo);
    await(() -> info[0] != null);
    assertEquals("张三", info[0].nickname);
    assertEquals("https://i.imapp.example/p/3.png", info[0].avatarUrl);
    // A completed load is expected to leave the info in UserInfoCache.
    assertEquals("张三", UserInfoCache.getInstance().getUserInfo(activity, other).nickname);
    server("PUT", "/users/" + other, other, "{\"nickname\":\"李四\"}");  // fresh in the cache: not asked again
    info[0] = null;
    UserInfoLoader.getInstance().loadUserInfo(activity, other, (position, userInfo) -> info[0] = userInfo);
    await(() -> info[0] != null);
    // Still the old nickname: the second load was answered from the cache.
    assertEquals("张三", info[0].nickname);

    List<UserInfo> friends = new ArrayList<>();
    // The names mix Chinese characters, Latin letters and digits.
    for (String name : new String[] {"张三", "123", "Bob", "李四", "阿明", "赵六"}) {
      UserInfo u = new UserInfo();
      u.nickname = name;
      friends.add(u);
    }
    StringBuilder letters = new StringBuilder();
    for (FriendGroup group : FriendGroup.groupByLetter(friends)) {
      letters.append(group.letter).append(group.members.size());
    }
    // The expected result lists each letter with its group size in alphabetical order. Two names
    // fall under Z, and the name made of digits falls under # after all letters.
    assertEquals("A1B1L1Z2#1", letters.toString());
  }

  @Test public void j42_joinAndLeaveChatRoom() throws Exception {
    account(me);
    account(other);
    // other creates the room; the id comes from the server's answer.
    final String room = server("POST", "/rooms", other, "{\"name\":\"答疑室\"}").getString("id");
    login(me, "pw");
    js("javascript:nativeCore.emLoginCallback()");

    final IMChatRoom[] joined = new IMChatRoom[1];
    // onError is ignored, so a failed join only shows as await timing out.
    im.joinChatRoom(room, new ChatRoomCallback() {
      @Override public void onChatRoom(IMChatRoom imChatRoom) {
        joined[0] = imChatRoom;
      }

      @Override public void onError(int code, String error) {
      }
    });
    await(() -> joined[0] != null);
    assertEquals("答疑室", joined[0].getName());
    // After the join, im is expected to keep the room for getChatRoom.
    assertEquals("答疑室", im.getChatRoom(room).getName());
    // The server's member list must include me.
    assertTrue(server("GET", "/rooms/" + room, me, null).getJSONArray("members").toString().contains(me));

    im.leaveChatRoom(room);
    // Leaving is checked on the server only. It is polled because the leave may finish after the
    // call returns.
    await(() -> !server("GET", "/rooms/" + room, me, null).getJSONArray("members").toString().contains(me));
  }
}
