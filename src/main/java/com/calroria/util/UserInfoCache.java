/*
 * Caches users' nicknames and avatars in memory and in a JSON file written through
 * StringFileStore, behind a lazily created singleton. getUserInfos loads the file once into the
 * list, which getUserInfo searches by id and putUserInfo updates. Each put moves the user to the
 * end of the list and rewrites the file, which keeps only the last 200 entries.
 */
package com.calroria.util;

import android.content.Context;
import android.text.TextUtils;

import com.calroria.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoCache {

    /**
     * Insertion order doubles as recency: the newest put is last.
     */
    private List<UserInfo> userInfos = new ArrayList<>();
    private static UserInfoCache instance;
    public static synchronized UserInfoCache getInstance(){
        if(instance == null){
            instance = new UserInfoCache();
        }
        return instance;
    }

    public UserInfo getUserInfo(Context context,String easemobUserName){
        // Linear search by id. It returns the cached object itself, so changing it changes the
        // cache.
        List<UserInfo> userInfos = getUserInfos(context);
        //同步获取对方的userinfo
        for (int j = 0; j < userInfos.size(); j++) {
            UserInfo user = userInfos.get(j);
            if (user.id.equals(easemobUserName)) {
                return user;
            }
        }
        return null;
    }

    public void persist(Context context) {
        JSONArray jArray = new JSONArray();
        int startSize = 0;
        int endSize = 0;
        // keep only the latest 200 entries
        if (userInfos.size() > 200) {
            // Example: 250 entries write indices 50–249, while the in-memory list still keeps all
            // 250.
            startSize = userInfos.size() - 200;
        }
        endSize = userInfos.size();
        for (int i = startSize; i < endSize; i++) {
            JSONObject jObj = new JSONObject();
            UserInfo userInfo = userInfos.get(i);
            try {
                jObj.put("id", userInfo.id);
                jObj.put("nickname", userInfo.nickname);
                jObj.put("avatar", userInfo.avatarUrl);
                jObj.put("stamp", userInfo.updateTime);
                jArray.put(jObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        StringFileStore.getInstance().writeString(context,"nickname_avatar_file",jArray.toString());
    }

    public void putUserInfo(Context context,UserInfo friend){
        List<UserInfo> userInfos = getUserInfos(context);
        for (int i = 0;i < userInfos.size();i++){
            if (userInfos.get(i).id.equals(friend.id)){
                // Removing the old entry and appending keeps one entry per id and puts the user
                // last, so persist trims the older users first.
                userInfos.remove(i);
                break;
            }
        }
        userInfos.add(friend);
        persist(context);
    }

    public List<UserInfo> getUserInfos(Context context) {
        // An empty list counts as not loaded, so while the cache is empty every call reads the
        // file again.
        if (userInfos!= null && userInfos.size() > 0){
            return userInfos;
        }
        userInfos = new ArrayList<UserInfo>();
        String nicknameAvatarFileStr = StringFileStore.getInstance().readString(context,"nickname_avatar_file");
        if (nicknameAvatarFileStr != null && !TextUtils.isEmpty(nicknameAvatarFileStr)) {
            try {
                JSONArray personFilesJArray = new JSONArray(nicknameAvatarFileStr);
                for (int i = 0; i < personFilesJArray.length(); i++) {
                    JSONObject jObj = personFilesJArray.getJSONObject(i);

                    UserInfo userInfo = new UserInfo();
                    userInfo.id = jObj.getString("id");
                    userInfo.nickname = jObj.getString("nickname");
                    userInfo.avatarUrl = jObj.getString("avatar");
                    userInfo.updateTime = jObj.getLong("stamp");
                    userInfos.add(userInfo);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return userInfos;
    }

}
