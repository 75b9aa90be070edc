/*
 * Checks the bridge's key store, its signing and its HTTP requests. One test saves a key from one
 * window and reads it from a second, newly opened one. The other sends GET and POST requests
 * through the request helper and reads the success or fail script that each answer loads into the
 * page.
 */
package com.solvelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.briveno.wukongzhujiao.BossPage;
import com.solvelio.Activity.WebNormalActivity;
import com.solvelio.HybridCore.ConfigManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The page's store and signature; the page's requests through NativeObj to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StoreRequestTest {

    @Test
    public void storeOutlivesTheWindowAndEncryptSigns() {
        BossPage.open(WebNormalActivity.class).boss.saveDictionary("{\"key\":\"token\",\"value\":\"t-1\"}");
        BossPage next = BossPage.open(WebNormalActivity.class);
        assertEquals("t-1", next.boss.getDictionaryValue("token"));
        // A key that was never saved reads as an empty string rather than null.
        assertEquals("", next.boss.getDictionaryValue("userId"));
        // MD5(MD5("123456") + salt), upper-case hex
        assertEquals("4862EA2E73FA2E1D05320806CFB34862", next.boss.encrypt("123456"));
    }

    /** Calls request as the page does and waits for the script the answer brings. */
    private static JSONObject request(BossPage page, String type, String url, String params) throws Exception {
        // The JSON is built by concatenation, so params must already be JSON text and type and url
        // must need no escaping; ok and fail name the success and fail functions.
        page.boss.request("{\"type\":\"" + type + "\",\"url\":\"" + url + "\",\"callbackSuccess\":\"ok\","
                + "\"callbackFail\":\"fail\",\"params\":" + params + "}");
        String before = page.js();
        // Polls every 50 ms, at most 200 times (about 10 s), until js() differs from its value
        // right after the call; on timeout the unchanged value fails the assert below.
        for (int i = 0; i < 200 && before.equals(page.js()); i++) {
            Thread.sleep(50);
        }
        String js = page.js();
        // A success looks like javascript:ok(<json>), so cutting the prefix and the last
        // parenthesis leaves the answer body; any other result must be the fail call, and null is
        // returned.
        if (js.startsWith("javascript:ok(")) {
            return new JSONObject(js.substring("javascript:ok(".length(), js.length() - 1));
        }
        assertEquals("javascript:fail('无响应')", js);
        return null;
    }

    @Test
    public void requestAnswersSuccessOrFail() throws Exception {
        BossPage page = BossPage.open(WebNormalActivity.class);

        JSONObject got = request(page, "get", "http://app.example/echo/list", "{\"page\":\"2\"}");
        assertEquals("GET", got.getString("method"));
        assertEquals("2", got.getJSONObject("params").getString("page"));
        assertEquals("http://app.example", got.getString("referer"));

        JSONObject posted = request(page, "post", "http://app.example/echo/save", "{\"name\":\"张三\"}");
        assertEquals("POST", posted.getString("method"));
        assertEquals("/echo/save", posted.getString("path"));
        assertEquals("张三", posted.getJSONObject("params").getString("name"));

        assertTrue(request(page, "get", "http://app.example/missing", "{}") == null);

        // the request log for the watcher app goes to that app alone
        ConfigManager.getInstance().bubbleWatcherInstalled = true;
        // ConfigManager is a shared singleton, so the flag is set around this one request only;
        // the newest broadcast must then carry the watcher's package.
        request(page, "get", "http://app.example/echo/list", "{}");
        ConfigManager.getInstance().bubbleWatcherInstalled = false;
        List<Intent> sent = shadowOf(page.activity.getApplication()).getBroadcastIntents();
        assertEquals("com.gata.bubblewatcher", sent.get(sent.size() - 1).getPackage());

        assertTrue(request(page, "get", BossPage.ROOT + "/boss/index.html", "{}") == null); // an answer that is no JSON
    }
}
