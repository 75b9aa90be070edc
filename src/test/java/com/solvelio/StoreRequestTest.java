package com.solvelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J7 the page's store and signature; J8 the page's requests through NativeObj to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StoreRequestTest {

    @Test
    public void storeOutlivesTheWindowAndEncryptSigns() {
        new BridgePage("boss/login.html").bridge.saveDictionary("{\"key\":\"token\",\"value\":\"t-1\"}");
        BridgePage next = new BridgePage("boss/home.html");
        assertEquals("t-1", next.bridge.getDictionaryValue("token"));
        assertEquals("", next.bridge.getDictionaryValue("userId"));
        // MD5(MD5("123456") + salt), upper-case hex
        assertEquals("4862EA2E73FA2E1D05320806CFB34862", next.bridge.encrypt("123456"));
    }

    /** Calls request as the page does and waits for the script the answer brings. */
    private static JSONObject request(BridgePage page, String type, String url, String params) throws Exception {
        page.bridge.request("{\"type\":\"" + type + "\",\"url\":\"" + url + "\",\"callbackSuccess\":\"ok\","
                + "\"callbackFail\":\"fail\",\"params\":" + params + "}");
        String before = page.lastJs();
        for (int i = 0; i < 200 && before.equals(page.lastJs()); i++) {
            Thread.sleep(50);
        }
        String js = page.lastJs();
        if (js.startsWith("javascript:ok(")) {
            return new JSONObject(js.substring("javascript:ok(".length(), js.length() - 1));
        }
        assertEquals("javascript:fail('无响应')", js);
        return null;
    }

    @Test
    public void requestAnswersSuccessOrFail() throws Exception {
        BridgePage page = new BridgePage("boss/list.html");

        JSONObject got = request(page, "get", "http://app.example/echo/list", "{\"page\":\"2\"}");
        assertEquals("GET", got.getString("method"));
        assertEquals("2", got.getJSONObject("params").getString("page"));
        assertEquals("http://app.example", got.getString("referer"));

        JSONObject posted = request(page, "post", "http://app.example/echo/save", "{\"name\":\"张三\"}");
        assertEquals("POST", posted.getString("method"));
        assertEquals("/echo/save", posted.getString("path"));
        assertEquals("张三", posted.getJSONObject("params").getString("name"));

        assertTrue(request(page, "get", "http://app.example/missing", "{}") == null);
    }
}
