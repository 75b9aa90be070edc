/*
 * Exposes chat operations to a web page held in a WebView. The page calls these public methods and
 * gets results back as JavaScript callbacks on nativeCore, run through loadUrl on the UI thread.
 * Login, logout and registration go to the chat SDK client, and text messages are sent with a
 * push-title extension. The current user's nickname and avatar are written into UserInfoCache,
 * while conversation lists and unread counts are read from ImManagerHolder. A notification-click
 * payload lives in its own preferences file; it is saved statically and cleared on every login and
 * logout.
 */
package com.calroria.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.webkit.WebView;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.exceptions.HyphenateException;
import com.calroria.R;
import com.calroria.chat.ImManagerHolder;
import com.calroria.model.IMConversation;
import com.calroria.model.IMMessage;
import com.calroria.model.UserInfo;
import com.calroria.ui.IMChatActivity;
import com.calroria.ui.IMMainActivity;
import com.calroria.ui.UiContextProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeBridge {

    private Context context;
    private WebView webView;

    /**
     * Commits synchronously, so the payload is on disk before this returns; getLastNotifyClickData
     * reads it back, or empty when none is stored.
     */
    public static void saveNotifyClickData(Context context, String data) {
        SharedPreferences sp = context.getSharedPreferences("LastNotifyClickData", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("LastNotifyClickData_Key", data);
        editor.commit();
    }

    /**
     * The context must be an Activity, because callJs and noop cast it to run on its UI thread.
     */
    public NativeBridge(Context activity, WebView webView) {
        this.context = activity;
        this.webView = webView;
    }

    public void reservedVoid(){
    }

    @Deprecated
    public void reservedMarker(String markerName){
    }
    @Deprecated
    public void reserved(String code){
    }
    public int getCode(){
        return 0;
    }

    public boolean isAvailable(){
        return true;
    }

    /**
     * loadUrl must run on the UI thread. The string is run as a javascript: URL, so any text
     * spliced into it must already be valid JavaScript.
     */
    private void callJs(final String jsString) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(jsString);
            }
        });
    }

    public String getLastNotifyClickData() {
        SharedPreferences sp = context.getSharedPreferences("LastNotifyClickData", Activity.MODE_PRIVATE);
        return sp.getString("LastNotifyClickData_Key", "");
    }

    public void clearNotifyClickData() {
        SharedPreferences sp = context.getSharedPreferences("LastNotifyClickData", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("LastNotifyClickData_Key", "");
        editor.commit();
    }

    public void login(final String jsonString) {
        // Clearing first means a payload saved before this login is not read back after it.
        clearNotifyClickData();

        try {
            JSONObject js = new JSONObject(jsonString);
            final String username = js.optString("username");
            final String password = js.optString("password");

            // Checks run in order: network, then username, then password. The first failure is
            // passed as the callback's single argument, and no login is attempted.
            if(!MessageUtils.isNetworkConnected(context)){
                callJs("javascript:nativeCore.emLoginCallback(\"无网络连接\")");
                return;
            }
            if(TextUtils.isEmpty(username)){
                callJs("javascript:nativeCore.emLoginCallback(\"用户名不能为空\")");
                return;
            }
            if(TextUtils.isEmpty(password)){
                callJs("javascript:nativeCore.emLoginCallback(\"密码不能为空\")");
                return;
            }

            EMClient.getInstance().login(username, password, new EMCallBack() {
                @Override
                public void onSuccess() {
                    // Groups and conversations are loaded before the page is told, so the lists it
                    // asks for next are filled.
                    EMClient.getInstance().groupManager().loadAllGroups();
                    EMClient.getInstance().chatManager().loadAllConversations();
                    // Success is a call with no argument; failure passes one message string.
                    callJs("javascript:nativeCore.emLoginCallback()");
                }
                @Override
                public void onProgress(int i, String s) {
                }
                @Override
                public void onError(int code, String s) {
                    // the error text is quoted as a JS string literal
                    callJs("javascript:nativeCore.emLoginCallback(" + JSONObject.quote("登录失败：" + s) + ")");
                }
            });


        } catch (JSONException e) {
            // Malformed JSON is only printed; the page gets no callback.
            e.printStackTrace();
        }
    }

    public void refreshUserInfo() {
        UserInfoLoader.getInstance().clearCurrentUser();
    }

    public void logout() {
        clearNotifyClickData();
        // The page is called back right after the logout call returns.
        EMClient.getInstance().logout(true);
        callJs("javascript:nativeCore.emLogoutCallback()");
    }

    public String getUserToken() {
        return "";
    }

    public void reservedString(final String string){

    }

    public void sendTxtMessage(final String jsonString) {
        try {
            JSONObject js = new JSONObject(jsonString);
            // userId and txt are required, so a missing one throws before anything is sent.
            // groupId defaults to empty, and the push title defaults to the text itself.
            final String toUserId = js.getString("userId");
            final String txt = js.getString("txt");
            final String groupId = js.optString("groupId","");
            final String em_push_title = js.optString("em_push_title",txt);
            EMMessage message = EMMessage.createTxtSendMessage(txt, toUserId);
            message.setAttribute("groupId", groupId);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("em_push_title",em_push_title);
            // The push title goes in the em_apns_ext attribute, the one MessageNotifier reads for
            // the notification text on the receiving side.
            message.setAttribute("em_apns_ext",jsonObject);

            // Always sent as a one-to-one chat; a group id travels only as an attribute.
            message.setChatType(EMMessage.ChatType.Chat);
            message.setMessageStatusCallback(new EMCallBack() {
                @Override
                public void onSuccess() {
                    callJs("javascript:nativeCore.emSendChatTxtMessageCallback()");
                }

                @Override
                public void onError(int i, String s) {
                    // the error text is quoted as a JS string literal
                    callJs("javascript:nativeCore.emSendChatTxtMessageCallback(" + JSONObject.quote(s) + ")");
                }

                @Override
                public void onProgress(int i, String s) {

                }
            });
            EMClient.getInstance().chatManager().sendMessage(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void markConversationRead(final String conv){
        EMConversation emConversation = EMClient.getInstance().chatManager().getConversation(conv);
        if (emConversation!=null){
            emConversation.markAllMessagesAsRead();
        }
    }

    public void register(final String jsonString) {
        try {
            JSONObject js = new JSONObject(jsonString);
            final String username = js.getString("username");
            final String password = js.getString("password");

            // createAccount blocks on the network, so it runs on its own thread; callJs moves the
            // reply back to the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        EMClient.getInstance().createAccount(username, password);
                        callJs("javascript:nativeCore.emRegisterCallback()");
                    } catch (final HyphenateException e) {
                        // Error codes map to localized messages: 203 gives the already-exists
                        // text, and any unlisted code gives the generic failure.
                        if (e.getErrorCode() == 2) {
                            callJs("javascript:nativeCore.emRegisterCallback('"+context.getResources().getString(R.string.network_anomalies)+"')");
                        } else if (e.getErrorCode() == 203) {
                            callJs("javascript:nativeCore.emRegisterCallback('"+context.getResources().getString(R.string.User_already_exists)+"')");
                        } else if (e.getErrorCode() == 202) {
                            callJs("javascript:nativeCore.emRegisterCallback('"+context.getResources().getString(R.string.registration_failed_without_permission)+"')");
                        } else if (e.getErrorCode() == 205) {
                            callJs("javascript:nativeCore.emRegisterCallback('"+context.getResources().getString(R.string.illegal_user_name)+"')");
                        } else {
                            callJs("javascript:nativeCore.emRegisterCallback('"+context.getResources().getString(R.string.Registration_failed)+"')");
                        }
                    }
                }
            }).start();
        } catch (JSONException e) {
            e.printStackTrace();
            // Unlike login, malformed input here still answers the page with the generic failure.
            callJs("javascript:nativeCore.emRegisterCallback('"+context.getResources().getString(R.string.Registration_failed)+"')");
        }
    }


    public void noop() {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }



    public void deleteConversation(final String conv) {
        // The second argument asks for the conversation's messages to be deleted too.
        EMClient.getInstance().chatManager().deleteConversation(conv, true);
    }

    /** {"nickname":..}: the name the current user's messages carry (IMChatActivity reads it from the cache). */
    public void setNickname(String json) {
        try {
            // myInfo gives the cached entry or a fresh one, stamped now. putUserInfo then replaces
            // any older entry for the same id and persists the list.
            UserInfo me = myInfo();
            me.nickname = new JSONObject(json).getString("nickname");
            UserInfoCache.getInstance().putUserInfo(context, me);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** {"portrait":url}: the current user's avatar. */
    public void setPortrait(String json) {
        try {
            UserInfo me = myInfo();
            me.avatarUrl = new JSONObject(json).getString("portrait");
            UserInfoCache.getInstance().putUserInfo(context, me);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Blanks the current user's nickname and avatar kept here; stale, they are fetched afresh when next shown. */
    public void clearMyNickAvatar() {
        UserInfo me = myInfo();
        me.nickname = "";
        me.avatarUrl = "";
        // A zero stamp marks the entry as oldest possible, overriding the fresh stamp myInfo set.
        me.updateTime = 0;
        UserInfoCache.getInstance().putUserInfo(context, me);
    }

    private UserInfo myInfo() {
        // Keyed by the current username. With no cached entry, a blank one with that id is built
        // here but not yet stored.
        String me = ImManagerHolder.getInstance().getCurrentUsername();
        UserInfo info = UserInfoCache.getInstance().getUserInfo(context, me);
        if (info == null) {
            info = new UserInfo();
            info.id = me;
            info.nickname = "";
            info.avatarUrl = "";
        }
        // a fresh stamp keeps the page's values from being fetched over at once
        info.updateTime = System.currentTimeMillis();
        return info;
    }

    /** Clears the chat notifications shown. */
    public void notifyReset() {
        // Goes through the notifier held by UiContextProvider, whose cancelAll removes the
        // notifications this app posted.
        UiContextProvider.getInstance().getManager().cancelAll();
    }

    /** {"userId":..,"chatType":1|2}: opens the chat screen, as a conversation row does. */
    public void openChatActivity(String json) {
        try {
            JSONObject js = new JSONObject(json);
            Intent intent = new Intent(context, IMChatActivity.class);
            intent.putExtra("userId", js.getString("userId"));
            // chatType defaults to 1, one-to-one; userId is required.
            intent.putExtra("chatType", js.optInt("chatType", 1));
            context.startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** A session kept from this or an earlier run logs in by itself. */
    public boolean isAutoLogin() {
        return ImManagerHolder.getInstance().isLoggedIn();
    }

    /** [{userId, chatType, unread, content, time}] for the conversations that hold messages. */
    public String getConversionList() {
        JSONArray list = new JSONArray();
        try {
            // chatType is 2 only for group chats and 1 for everything else; content is the digest
            // of the last message.
            for (IMConversation c : ImManagerHolder.getInstance().getConversations().values()) {
                IMMessage last = c.getLastMessage();
                if (last == null) {
                    continue;
                }
                list.put(new JSONObject().put("userId", c.getConversationId())
                        .put("chatType", c.getType() == IMConversation.IMConversationType.GroupChat ? 2 : 1)
                        .put("unread", c.getUnreadCount())
                        .put("content", MessageUtils.getMessageDigest(last, context))
                        .put("time", last.getMsgTime()));
            }
        } catch (JSONException e) {
            // A JSON error stops the loop, but the rows already added are still returned.
            e.printStackTrace();
        }
        return list.toString();
    }

    /** The native window of conversations and contacts. */
    public void openConversionList() {
        context.startActivity(new Intent(context, IMMainActivity.class));
    }

    public int getUnreadMessageCount() {
        int count = 0;
        for (IMConversation c : ImManagerHolder.getInstance().getConversations().values()) {
            // Sums unread counts over all conversations ImManagerHolder holds; 0 when there are
            // none.
            count += c.getUnreadCount();
        }
        return count;
    }
}
