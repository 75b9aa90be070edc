/*
 * Routes user searches either to providers registered on UiContextProvider or to a remote
 * user-search service. The keyword-only search and searchWithType do nothing when no provider is
 * registered; otherwise they pass the callback straight on. The paged search posts a form over
 * HTTP on a new thread. It parses the JSON reply into users and delivers them with the next page
 * token.
 */
package com.calroria.util;

import com.calroria.model.UserInfo;
import com.calroria.ui.UiContextProvider;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SearchHelper {

    public static void search(final String keyword, final UiContextProvider.SearchResultCallback callback) {
        // With no provider registered, the callback is never called.
        if (UiContextProvider.getInstance().getSearchProvider() != null) {
            UiContextProvider.getInstance().getSearchProvider().onSearch(keyword, callback);
        }
    }

    /**
     * A page of the user search, asked of the user service on a new thread: the keyword (or
     * comma-joined phone numbers), the page token (null for the first page) and the offset. The
     * callback gets the users and the next page's token, null after the last page; a failure is
     * only printed.
     */
    public static void search(final String keyword, final String pageToken, final UiContextProvider.ResultCallback callback, final int offset) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                    nvps.add(new BasicNameValuePair("keyword", keyword));
                    // A null token is sent as an empty string, the first-page request.
                    nvps.add(new BasicNameValuePair("pageToken", pageToken == null ? "" : pageToken));
                    nvps.add(new BasicNameValuePair("offset", String.valueOf(offset)));
                    HttpPost post = new HttpPost("https://d.imapp.example/c/easemobgroup/searchulistbyapp");
                    post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
                    // The reply body is decoded as UTF-8 and must be a JSON object holding a data
                    // array.
                    JSONObject result = new JSONObject(EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity(), "UTF-8"));
                    JSONArray array = result.getJSONArray("data");
                    List<UserInfo> users = new ArrayList<UserInfo>();
                    for (int i = 0; i < array.length(); ++i) {
                        UserInfo user = new UserInfo();
                        // Each entry needs hxid, name and portrait. One missing field throws, and
                        // the whole page is dropped with no callback.
                        user.id = array.getJSONObject(i).getString("hxid");
                        user.nickname = array.getJSONObject(i).getString("name");
                        user.avatarUrl = array.getJSONObject(i).getString("portrait");
                        users.add(user);
                    }
                    // This runs on the worker thread, so the callback must move to the UI thread
                    // itself before touching views. A JSON null and an absent nextPageToken both
                    // give null.
                    callback.onResult(users, result.isNull("nextPageToken") ? null : result.getString("nextPageToken"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public static void searchWithType(final String keyword, final String type, final UiContextProvider.TypeSearchCallback callback, final int offset) {
        if (UiContextProvider.getInstance().getTypeSearchProvider() != null) {
            UiContextProvider.getInstance().getTypeSearchProvider().searchWithType(keyword, type, callback, offset);
        }
    }
}
