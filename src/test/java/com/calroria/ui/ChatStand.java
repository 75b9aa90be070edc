/*
 * Helpers shared by the UI tests. call() speaks HTTP to the chat service as a given user, and
 * newUser, send, befriend and newGroup build on it to play the other side. login() switches the
 * app's session, and open() and closeAll() track the screens a test starts. waitFor, runPosted and
 * settle drive the main looper while worker threads finish. texts, find, clickRow and shows search
 * the view tree by text, and shows forces a layout pass first. The list of open screens is static
 * and shared until closeAll clears it.
 */
package com.calroria.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calroria.callback.LoginCallback;
import com.calroria.chat.ImManagerHolder;
import com.calroria.util.InviteManager;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import com.hyphenate.chat.EMClient;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Test helper: accounts and actions of other users on the stand-in chat service, login, waiting. */
class ChatStand {
    /**
     * The password of every account these helpers create; call() uses it for basic auth.
     */
    static final String PW = "pw";

    /** A new account with this nickname. */
    static String newUser(String nickname) throws Exception {
        // "u" plus eight characters of a random UUID, so accounts from different tests and runs do
        // not clash.
        String name = "u" + UUID.randomUUID().toString().substring(0, 8);
        call("POST", "/users", null, new JSONObject().put("username", name).put("password", PW));
        // The nickname is set by the new user itself, authenticated with its own name.
        call("PUT", "/users/" + name, name, new JSONObject().put("nickname", nickname));
        return name;
    }

    /** A request to the chat service as user (basic auth; null for none), with JSON or a file's bytes. */
    static JSONObject call(String method, String path, String user, Object body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://chat.imapp.example" + path).openConnection();
        c.setRequestMethod(method);
        if (user != null) {
            c.setRequestProperty("Authorization", "Basic " + android.util.Base64.encodeToString(
                    (user + ":" + PW).getBytes("UTF-8"), android.util.Base64.NO_WRAP));
        }
        if (body != null) {
            c.setDoOutput(true);
            // A byte[] body goes as raw octet-stream. Anything else, such as a JSONObject, is sent
            // as its toString in UTF-8 JSON.
            c.setRequestProperty("Content-Type", body instanceof byte[] ? "application/octet-stream" : "application/json");
            OutputStream out = c.getOutputStream();
            out.write(body instanceof byte[] ? (byte[]) body : body.toString().getBytes("UTF-8"));
            out.close();
        }
        // Error statuses put their body on the error stream, which is read so the assertion below
        // can show it.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // read returns -1 at the end of the stream, which the > 0 test stops on.
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        String text = buf.toString("UTF-8");
        // Any status of 400 or above fails the test with the method, path and body in the message.
        assertTrue(method + " " + path + ": " + text, c.getResponseCode() < 400);
        // An empty body becomes "{}", so callers always get an object.
        return new JSONObject(text.isEmpty() ? "{}" : text);
    }

    /** user sends a message of this type and body to a user (or a group with chatType GroupChat). */
    static void send(String user, String to, String type, JSONObject body, String chatType) throws Exception {
        // The nickname attribute is set to the sender's user name, not the nickname given in
        // newUser.
        call("POST", "/messages", user, new JSONObject().put("to", to).put("type", type).put("body", body)
                .put("chatType", chatType).put("attrs", new JSONObject().put("nickname", user)));
    }

    static void sendText(String user, String to, String text) throws Exception {
        send(user, to, "TXT", new JSONObject().put("text", text), "Chat");
    }

    /** a asks b to be friends and b accepts. */
    static void befriend(String a, String b) throws Exception {
        // a sends the request, then b accepts it; each call is authenticated as its own user.
        call("POST", "/contacts/" + b, a, new JSONObject());
        call("POST", "/contacts/" + a + "/accept", b, new JSONObject());
    }

    /** A group of owner's with these settings; its id. */
    static String newGroup(String owner, String name, boolean approval, String... members) throws Exception {
        // The group is always public with an empty description. approval and members go as given,
        // and the id comes from the answer.
        return call("POST", "/groups", owner, new JSONObject().put("name", name).put("desc", "")
                .put("public", true).put("approval", approval)
                .put("members", new org.json.JSONArray(java.util.Arrays.asList(members)))).getString("id");
    }

    /** Logs the app in as user and waits for the session. */
    static void login(String user) throws Exception {
        // Ends any earlier session first, so the login below switches users.
        if (ImManagerHolder.getInstance().isLoggedIn()) {
            EMClient.getInstance().logout(true);
        }
        // the notices of an earlier test's user stay in the process-wide store
        InviteManager.getInstance().getMessages(RuntimeEnvironment.getApplication()).clear();
        final boolean[] done = new boolean[1];
        // onError is ignored, so a failed login shows up as waitFor timing out.
        ImManagerHolder.getInstance().login(user, PW, new LoginCallback() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onError(int code, String message) {
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0];
            }
        });
    }

    /**
     * Controllers of the screens started through open(). The list is static, so it persists across
     * tests until closeAll clears it.
     */
    private static final List<ActivityController<?>> OPEN = new ArrayList<ActivityController<?>>();

    /** Starts a screen as Android would (intent may be null); closeAll stops it. */
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        OPEN.add(controller);
        return controller.get();
    }

    /** Stops and destroys the screens a test opened, so no receiver or foreground count outlives it; logs out. */
    static void closeAll() {
        for (ActivityController<?> controller : OPEN) {
            // Pause, stop and destroy in lifecycle order, so each screen undoes what its resume
            // and start registered.
            controller.pause().stop().destroy();
        }
        OPEN.clear();
        EMClient.getInstance().logout(true);
    }

    /** Runs the main looper until the condition holds (at most 10 s). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // 400 passes of 50 ms looper time each. The 25 ms real sleeps add up to 10 s, and delayed
        // posts fall due because idleFor advances the clock.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            // The real sleep gives worker threads time to finish and post back.
            Thread.sleep(25);
        }
        // The message uses the condition's toString, which shows() fills with the text visible at
        // that point.
        throw new AssertionError("timed out: " + condition);
    }

    /** Waits (at most 10 s) until a worker has posted to the main looper, then runs what is posted. */
    static void runPosted() throws Exception {
        // Loops while nothing is queued and stops as soon as a worker posts, or after 400 times 25
        // ms = 10 s; idle then runs whatever is queued.
        for (int i = 0; i < 400 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for a second or so, so that what a worker posts meanwhile runs too. */
    static void settle() throws Exception {
        // 20 passes of 50 ms advance the looper by 1 s, with 0.5 s of real sleep in between.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
    }

    /** The texts of all TextViews under view, in order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        // A TextView counts only when its own visibility is VISIBLE; children are visited depth
        // first, in child order.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** The first view under root showing this text. */
    static View find(View root, String text) {
        // An exact text match. Unlike texts(), this ignores visibility.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the list row (a direct child of list) that shows text. */
    static void clickRow(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text) != null) {
                // Clicks the whole direct child that contains the text, not the matched TextView,
                // and only the first such row.
                list.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    static Callable<Boolean> shows(final View view, final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // An exact measure and layout at 480 by 2000 px makes list-like views create their
                // rows before texts() walks the tree.
                view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
                view.layout(0, 0, 480, 2000);
                return texts(view).contains(text);
            }

            @Override
            public String toString() {
                // waitFor puts this into its timeout message: the wanted text and what was visible
                // at that point.
                return text + " not in " + texts(view);
            }
        };
    }
}
