/*
 * Resolves chat ids to a nickname and avatar URL on a background thread, starting from
 * UserInfoCache and refreshing entries older than 30 minutes. Ids beginning with u, c or b are
 * refreshed together through one form POST. Any other id is named from the chat manager's group
 * data with a fixed icon, and each refreshed entry is written back to the cache. The callback then
 * fires once per requested id, in request order. loadCurrentUser also keeps the logged-in user's
 * info in memory until the username changes or clearCurrentUser runs.
 */
package com.calroria.util;

import android.app.Activity;
import android.util.Log;

import com.hyphenate.exceptions.HyphenateException;
import com.calroria.chat.ImManagerHolder;
import com.calroria.model.UserInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoLoader {

    /**
     * position is the id's index in the request list; single-id and current-user loads always
     * report 0.
     */
    public interface UserInfoCallback {
        void onUserInfo(int position, UserInfo userInfo);
    }

    public interface HxIdProvider {
        String getHxId(int position);
    }

    private static UserInfoLoader instance;

    public static synchronized UserInfoLoader getInstance() {
        if (instance == null) {
            instance = new UserInfoLoader();
        }
        return instance;
    }


    /**
     * Collects the ids on the calling thread, so callback positions equal the provider's indices;
     * with count 0 no callback fires.
     */
    public void loadUserInfos(Activity activity, int count, HxIdProvider hxIdProvider, UserInfoCallback callback) {
        List<String> hxIds = new ArrayList<>();
        for (int index = 0; index < count; ++index) {
            hxIds.add(hxIdProvider.getHxId(index));
        }
        fetchUserInfos(activity, hxIds, callback);
    }


    /**
     * Reused only while its id still equals the chat manager's current username.
     */
    private UserInfo currentUser;

    public void loadCurrentUser(Activity activity, UserInfoCallback callback) {
        // A missing or outdated user triggers a fetch; otherwise the stored object is handed back
        // synchronously on the calling thread, with no age check.
        if (currentUser == null || !ImManagerHolder.getInstance().getCurrentUsername().equals(currentUser.id)) {
            loadUserInfo(activity, ImManagerHolder.getInstance().getCurrentUsername(), new UserInfoCallback() {
                @Override
                public void onUserInfo(int position, UserInfo userInfo) {
                    currentUser = userInfo;
                    callback.onUserInfo(0, currentUser);
                }
            });
        } else {
            callback.onUserInfo(0, currentUser);
        }
    }

    public void loadUserInfo(Activity activity, String hxId, UserInfoCallback callback) {
        List<String> hxIds = new ArrayList<>();
        hxIds.add(hxId);
        fetchUserInfos(activity, hxIds, callback);
    }

    /**
     * Returns at once; cache reads, the network call and group lookups all run on the new thread.
     */
    public void fetchUserInfos(Activity activity, List<String> hxIds, UserInfoCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<UserInfo> infos = new ArrayList<>();
                Map<String, UserInfo> userInfos = new HashMap<>();
                Map<String, UserInfo> groupInfos = new HashMap<>();
                for (String hxId : hxIds) {
                    UserInfo userInfo = UserInfoCache.getInstance().getUserInfo(activity, hxId);
                    // A cache miss becomes a placeholder with updateTime 0, which always counts as
                    // stale, so it is refreshed below; if that refresh fails, the placeholder with
                    // empty strings is what gets delivered.
                    if (userInfo == null)  {
                        userInfo = new UserInfo();
                        userInfo.id = hxId;
                        userInfo.nickname = "";
                        userInfo.avatarUrl = "";
                        userInfo.updateTime = 0;
                    }

                    // infos and the maps hold the same objects, so fields set through the maps
                    // below are what the callback receives.
                    infos.add(userInfo);

                    // indexOf(...) == 0 tests only the first character: "u12" joins the POST,
                    // while "g5" takes the group path.
                    if (hxId.indexOf("u") == 0 || hxId.indexOf("c") == 0 || hxId.indexOf("b") == 0) {
                        userInfos.put(hxId, userInfo);
                    } else {
                        groupInfos.put(hxId, userInfo);
                    }
                }

                // Comma-joined ids that are older than 30 minutes, e.g. "u1,c2". Empty means no
                // request is made.
                String staleIds = "";
                for (UserInfo userInfo : userInfos.values()) {
                    // 30 * 60 * 1000 = 1,800,000 ms, so an entry updated 31 minutes ago is stale
                    // and one updated 29 minutes ago is left alone.
                    if (System.currentTimeMillis() - userInfo.updateTime > 30 * 60 * 1000) {
                        if (staleIds.length() > 0) {
                            staleIds += ",";
                        }
                        staleIds += userInfo.id;
                    }
                }

                if (staleIds.length() > 0) {
                    NameValuePair param = new BasicNameValuePair("hxids", staleIds);
                    List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                    nvps.add(param);

                    // An exception caught below stops the remaining updates; entries not yet
                    // reached keep their cached or placeholder values and are still delivered.
                    try {
                        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps);
                        String url = "https://d.imapp.example/c/easemobgroup/getulistbyapp";
                        HttpPost post = new HttpPost(url);
                        post.setEntity(entity);

                        HttpClient httpClient = new DefaultHttpClient();
                        HttpResponse httpResponse = httpClient.execute(post);
                        if (httpResponse != null) {
                            InputStream is = httpResponse.getEntity().getContent();
                            String content = "";
                            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
                            String line = null;

                            while ((line = bufferedReader.readLine()) != null) {
                                content += line;
                            }
                            bufferedReader.close();

                            Log.e("NickAvatarUtil", "NickAvatarUtil 获取头像结果=" + content);
                            JSONObject result = new JSONObject(content);
                            // Each item of data must carry hxid, name and portrait; the matching
                            // entry takes these values plus the current time and is then cached.
                            JSONArray array = result.getJSONArray("data");
                            for (int i = 0; i < array.length(); ++i) {
                                JSONObject item = array.getJSONObject(i);
                                String hxid = item.getString("hxid");
                                String name = item.getString("name");
                                String portrait = item.getString("portrait");

                                UserInfo info = userInfos.get(hxid);
                                info.nickname = name;
                                info.avatarUrl = portrait;
                                info.updateTime = System.currentTimeMillis();

                                UserInfoCache.getInstance().putUserInfo(activity, info);
                            }
                        } else {
                            Log.e("NickAvatarUtil", "NickAvatarUtil 获取头像失败");
                        }
                        httpClient.getConnectionManager().shutdown();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // A HyphenateException leaves that group entry unchanged and uncached; the avatar
                // is always the same fixed icon URL.
                for (UserInfo userInfo : groupInfos.values()) {
                    if (System.currentTimeMillis() - userInfo.updateTime > 30 * 60 * 1000) {
                        try {
                            userInfo.nickname = ImManagerHolder.getInstance().getGroup(userInfo.id).getGroupName();
                            userInfo.avatarUrl = "https://i.imapp.example:888/files/icon/im_group_chat.png";
                            userInfo.updateTime = System.currentTimeMillis();

                            UserInfoCache.getInstance().putUserInfo(activity, userInfo);
                        } catch (HyphenateException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Runs only after every refresh attempt has finished, so each callback sees final
                // values.
                for (int i = 0; i < infos.size(); ++i) {
                    final int index = i;
                    // With an Activity, callbacks are posted to its UI thread; with null they run
                    // on this background thread.
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onUserInfo(index, infos.get(index));
                            }
                        });
                    } else {
                        callback.onUserInfo(index, infos.get(index));
                    }
                }
            }
        }).start();
    }

    /**
     * Zeroes updateTime on the object before dropping it, so the next loadCurrentUser fetches
     * again; it dereferences currentUser, so a user must have been loaded first.
     */
    public void clearCurrentUser() {
        currentUser.updateTime = 0;
        currentUser = null;
    }
}
