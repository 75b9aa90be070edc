/*
 * Checks two bridge features of the web page end to end under Robolectric. The video test writes a
 * 3000-byte clip and starts the upload flow. It plays the recorder and crop screens through
 * answer(), then parses the JavaScript callback and compares its play info with the file. The push
 * test binds a random account and sends pushes over HTTP with push(). It follows each message's
 * unread and inClosed counts through inform() and state() as the notification is opened, a popup
 * arrives and the page clears the counts, and it ends by unbinding.
 */
package com.briveno.wukongzhujiao;

import static com.briveno.wukongzhujiao.BossPage.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.aliyun.apsaravideo.recorder.AliyunVideoRecorder;
import com.aliyun.snap.crop.AliyunVideoCropActivity;
import com.briveno.wukongzhujiao.message.ThirdPushPopupActivity;
import com.solvelio.Activity.WebNormalActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

/** aliyunUploadVideo; push: binding, a push stored and told, opened, the vendor popup, the counts reset. */
@RunWith(RobolectricTestRunner.class)
public class VideoPushTest {

    @Test
    public void recordedVideoIsUploadedAndItsPlayInfoGoesToThePage() throws Exception {
        // The permissions are granted up front, so no runtime permission request stops the
        // recorder flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dcim.mkdirs();
        // Writes 3000 zero bytes. The Size asserted in the play info below must equal this length.
        OutputStream out = new FileOutputStream(new File(dcim, "lesson.mp4"));
        out.write(new byte[3000]);
        out.close();

        final BossPage page = BossPage.open(WebNormalActivity.class);
        // The duration and type go to the bridge as JSON. The page's next started activity is the
        // video screen, built next with that same intent.
        page.call(() -> page.boss.aliyunUploadVideo("{\"duration\":15000,\"type\":\"camera\"}"));
        Intent start = shadowOf(page.activity).getNextStartedActivity();
        Activity video = Robolectric.buildActivity(AVideoActivity.class, start).setup().get();
        Thread.sleep(1500); // the user records, then crops
        // answer() has to be called in start order: first the recorder, then the crop screen that
        // the recorder's result leads to.
        assertEquals(AliyunVideoRecorder.class, answer(video));
        assertEquals(AliyunVideoCropActivity.class, answer(video));

        // The upload runs off the main thread, so the test polls until the page has been handed
        // the upload callback.
        waitFor(() -> page.js().startsWith("javascript:nativeCore.alyunUploadVideoCallback("));
        String js = page.js();
        // Example: for `...Callback({...},"v1")`, lastIndexOf(",\"") + 2 lands on v, and length -
        // 2 drops the closing `")`, which gives v1.
        String videoId = js.substring(js.lastIndexOf(",\"") + 2, js.length() - 2);
        // The play-info JSON is the text between the first '(' and that last `,"`.
        JSONObject info = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(",\"")));
        assertEquals(videoId, info.getJSONObject("VideoBase").getString("VideoId"));
        assertEquals(3000, info.getJSONObject("PlayInfoList").getJSONArray("PlayInfo").getJSONObject(0).getInt("Size"));
        // The video screen is expected to have finished itself once the upload was handed to the
        // page.
        assertTrue(video.isFinishing());
    }

    /** Runs the screen that the activity started for a result, and hands that result back; returns its class. */
    private static Class<?> answer(Activity activity) throws Exception {
        // Takes the next intent the activity started for a result. Call it only once for each
        // screen the activity started; otherwise started is null.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
                started.intent.getComponent().getClassName());
        // setup() runs the screen through resume. The result code and data it has set by then are
        // read from its shadow.
        Activity screen = Robolectric.buildActivity(type, started.intent).setup().get();
        // receiveResult matches the original intent and delivers the result to the activity, which
        // then moves on to its next step.
        shadowOf(activity).receiveResult(started.intent, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        return type;
    }

    /** Sends a push to the account through the push service; returns the HTTP status. */
    private static int push(String account, String title, String summary, String extras) throws Exception {
        // Builds a form body in which only title, summary and extras are URL-encoded. account must
        // therefore be a plain token, like the generated "t" plus eight characters.
        HttpURLConnection c = (HttpURLConnection) new URL("http://push.example/push").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("account=" + account + "&title=" + URLEncoder.encode(title, "UTF-8") + "&summary="
                + URLEncoder.encode(summary, "UTF-8") + "&extras=" + URLEncoder.encode(extras, "UTF-8")).getBytes());
        // getResponseCode returns error statuses such as 404 without throwing, so the final step
        // can poll for the unbound state.
        return c.getResponseCode();
    }

    /** The stored message of this type as getSystemInforms lists it. */
    private static JSONObject inform(BossPage page, int type) throws Exception {
        // Returns the first message of the type in the array that getSystemInforms gives, or null
        // when there is none.
        JSONArray all = new JSONArray(page.boss.getSystemInforms());
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("type") == type) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    private static String state(BossPage page, int type) throws Exception {
        JSONObject m = inform(page, type);
        // Example: unread 1 and inClosed 0 give "1/0". When no message of the type exists, the
        // result is null, which never equals a wanted state.
        return m == null ? null : m.getInt("unread") + "/" + m.getInt("inClosed");
    }

    @Test
    public void pushesToTheBoundAccountAreStoredToldAndReset() throws Exception {
        final BossPage page = BossPage.open(WebNormalActivity.class);
        final String account = "t" + UUID.randomUUID().toString().substring(0, 8);
        // The account is random, so pushes from earlier runs cannot be counted here.
        page.call(() -> page.boss.accountBinding("{\"accountid\":\"" + account + "\"}"));
        // Waits for the binding callback before pushing; otherwise the push service could answer
        // before the binding exists.
        waitFor(() -> "javascript:nativeCore.accountBindingSuccessCallback()".equals(page.js()));

        // The extras carry type 3 and id 88, which are expected back inside the stored message's
        // extend object.
        assertEquals(200, push(account, "放假通知", "周五放假", "{\"type\":\"3\",\"id\":\"88\"}"));
        waitFor(() -> "javascript:notifyNewMessage('ali_push_received', '')".equals(page.js()));
        JSONObject m = inform(page, 3);
        assertEquals("放假通知", m.getJSONObject("messagebody").getString("title"));
        assertEquals("周五放假", m.getJSONObject("messagebody").getString("body"));
        assertEquals("88", m.getJSONObject("messagebody").getJSONObject("extend").getString("id"));
        assertEquals("1/0", state(page, 3));

        // the user opens the notification
        NotificationManager nm = (NotificationManager) page.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sending the first notification's contentIntent stands in for the user's tap. inClosed is
        // then expected to become 1 and the notification to be cleared.
        shadowOf(nm).getAllNotifications().get(0).contentIntent.send();
        waitFor(() -> "1/1".equals(state(page, 3)));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        push(account, "放假通知", "周六补课", "{\"type\":\"3\"}");
        // A second push of the same type raises unread from 1 to 2 and sets inClosed back to 0.
        waitFor(() -> "2/0".equals(state(page, 3)));

        // the phone maker's popup channel opens another
        Intent popup = new Intent(page.activity, ThirdPushPopupActivity.class).putExtra("title", "缴费")
                .putExtra("summary", "请缴学费").putExtra("extraMap", "{\"type\":\"5\"}");
        // The popup screen builds its message from title, summary and extraMap. The type-5 message
        // is expected to be stored as already opened: "1/1".
        Robolectric.buildActivity(ThirdPushPopupActivity.class, popup).setup();
        waitFor(() -> "1/1".equals(state(page, 5)));

        // emptyUnreadWithType is expected to zero both counts of type 3.
        page.call(() -> page.boss.emptyUnreadWithType("{\"type\":3}"));
        assertEquals("0/0", state(page, 3));
        // With inClosed 0, emptyZeroWithSpecifyPage is expected to change only inClosed of type 5,
        // so unread stays at 1.
        page.call(() -> page.boss.emptyZeroWithSpecifyPage("{\"type\":5,\"inClosed\":0}"));
        assertEquals("1/0", state(page, 5));

        page.call(() -> page.boss.accountUnbind());
        // Unbinding may take effect later, so pushes are retried until the service answers 404 for
        // the account.
        waitFor(() -> push(account, "x", "y", "{\"type\":\"3\"}") == 404);
    }
}
