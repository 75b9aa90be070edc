// Stand-in for OkGo's CookieJarImpl (see com.lzy.okgo.OkGo): an okhttp3 CookieJar over the cookie store b_2.
package com.lzy.okgo.cookie;

import com.lzy.okgo.cookie.a.b_2;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class CookieJarImpl implements CookieJar {

    private final b_2 cookieStore;

    public CookieJarImpl(b_2 cookieStore) {
        this.cookieStore = cookieStore;
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        cookieStore.saveCookie(url, cookies);
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        return cookieStore.loadCookie(url);
    }
}
