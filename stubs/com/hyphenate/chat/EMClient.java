package com.hyphenate.chat;

import android.content.Context;
import android.content.SharedPreferences;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.exceptions.HyphenateException;
import com.hyphenate.util.PathUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the chat SDK's client (com.hyphenate.*, not the real SDK; only the members the app calls). It talks to
 * the chat service of the stand-in server (stubs/server/svc_chat.py) at https://chat.imapp.example: calls are JSON
 * requests, and a background thread long-polls /events for messages, invitations and the end of the session. The
 * session (user and token) is kept in preferences; conversations and groups are kept per user in a JSON file.
 */
public class EMClient {
    static final String SERVER = "https://chat.imapp.example";
    private static EMClient instance;

    private Context context;
    private volatile String user;
    private volatile String token;
    private volatile boolean connected;
    private final EMChatManager chatManager = new EMChatManager(this);
    private final EMGroupManager groupManager = new EMGroupManager(this);
    private final EMContactManager contactManager = new EMContactManager(this);
    private final EMChatRoomManager chatRoomManager = new EMChatRoomManager(this);
    private final List<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();

    public static synchronized EMClient getInstance() {
        if (instance == null) {
            instance = new EMClient();
        }
        return instance;
    }

    /** Sets the SDK up; with auto-login a session kept from an earlier run is taken up again. */
    public synchronized void init(Context context, EMOptions options) {
        // Of the options, this stub reads only the auto-login flag, whereas the real SDK also
        // takes the app key and its other settings from EMOptions.
        this.context = context.getApplicationContext();
        PathUtil.getInstance().initDirs(this.context);
        SharedPreferences sp = prefs();
        user = options.getAutoLogin() ? sp.getString("user", null) : null;
        token = user == null ? null : sp.getString("token", null);
        connected = false;
        load();
        if (token != null) {
            poll(token);
        }
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    public EMGroupManager groupManager() {
        return groupManager;
    }

    public EMContactManager contactManager() {
        return contactManager;
    }

    public EMChatRoomManager chatroomManager() {
        return chatRoomManager;
    }

    public void addConnectionListener(EMConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public void removeConnectionListener(EMConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    public void createAccount(String username, String password) throws HyphenateException {
        call("POST", "/users", account(username, password));
    }

    public void login(final String username, final String password, final EMCallBack callback) {
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    if (token != null) {
                        throw new HyphenateException(200, "already logged in as " + user);
                    }
                    JSONObject session = call("POST", "/token", account(username, password));
                    synchronized (EMClient.this) {
                        user = username;
                        token = session.getString("token");
                        prefs().edit().putString("user", user).putString("token", token).commit();
                        load();
                    }
                    poll(token);
                    callback.onSuccess();
                } catch (HyphenateException e) {
                    callback.onError(e.getErrorCode(), e.getMessage());
                } catch (JSONException e) {
                    callback.onError(2, e.toString());
                }
            }
        }).start();
    }

    /** Ends the session here and on the server. */
    public void logout(boolean unbindToken) {
        // The unbindToken argument is ignored in this stub, while the real SDK uses it to decide
        // whether to unbind the device's push token on logout.
        try {
            if (token != null) {
                call("POST", "/logout", null);
            }
        } catch (HyphenateException e) {
            e.printStackTrace();
        }
        end();
    }

    public boolean isLoggedInBefore() {
        return token != null;
    }

    public boolean isConnected() {
        return token != null && connected;
    }

    public String getCurrentUser() {
        return user;
    }

    private synchronized void end() {
        user = null;
        token = null;
        connected = false;
        prefs().edit().clear().commit();
        load();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("hyphenate_session", Context.MODE_PRIVATE);
    }

    private static JSONObject account(String username, String password) throws HyphenateException {
        try {
            return new JSONObject().put("username", username).put("password", password);
        } catch (JSONException e) {
            throw new HyphenateException(205, e.toString());
        }
    }

    /** Long-polls the server for this session's events while the session lasts (at once while not connected). */
    private void poll(final String session) {
        Thread poller = new Thread(new Runnable() {
            @Override public void run() {
                while (session.equals(token)) {
                    try {
                        JSONArray events = call("GET", "/events?wait=" + (connected ? 20 : 0), null, session).getJSONArray("events");
                        if (!connected && session.equals(token)) {
                            connected = true;
                            for (EMConnectionListener l : connectionListeners) {
                                l.onConnected();
                            }
                        }
                        for (int i = 0; i < events.length(); i++) {
                            dispatch(session, events.getJSONObject(i));
                        }
                    } catch (Exception e) {
                        if (connected && session.equals(token)) {
                            connected = false;
                            for (EMConnectionListener l : connectionListeners) {
                                l.onDisconnected(2);
                            }
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ignored) {
                            return;
                        }
                    }
                }
            }
        }, "chat-events");
        poller.setDaemon(true);
        poller.start();
    }

    private void dispatch(String session, JSONObject event) throws JSONException {
        String kind = event.getString("event");
        if (kind.equals("disconnected")) {
            if (session.equals(token)) {
                end();
                for (EMConnectionListener l : connectionListeners) {
                    l.onDisconnected(event.getInt("code"));
                }
            }
        } else if (kind.equals("message") || kind.equals("read")) {
            chatManager.onEvent(kind, event);
        } else if (kind.startsWith("room_")) {
            chatRoomManager.onEvent(kind, event);
        } else if (event.has("group")) {
            groupManager.onEvent(kind, event);
        } else {
            contactManager.onEvent(kind, event);
        }
    }

    JSONObject call(String method, String path, Object body) throws HyphenateException {
        return call(method, path, body, token);
    }

    /** One request to the chat server; an error answer becomes a HyphenateException with the server's code. */
    JSONObject call(String method, String path, Object body, String session) throws HyphenateException {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(path.startsWith("https:") ? path : SERVER + path)
                    .openConnection();
            c.setRequestMethod(method);
            c.setConnectTimeout(10000);
            c.setReadTimeout(30000);
            if (session != null) {
                c.setRequestProperty("Authorization", "Bearer " + session);
            }
            if (body != null) {
                byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes("UTF-8");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", body instanceof byte[] ? "application/octet-stream"
                        : "application/json; charset=utf-8");
                OutputStream out = c.getOutputStream();
                out.write(bytes);
                out.close();
            }
            int status = c.getResponseCode();
            String text = new String(read(status < 400 ? c.getInputStream() : c.getErrorStream()), "UTF-8");
            JSONObject json = new JSONObject(text.isEmpty() ? "{}" : text);
            if (status >= 400) {
                throw new HyphenateException(json.optInt("code", status), json.optString("error"));
            }
            return json;
        } catch (IOException | JSONException e) {
            throw new HyphenateException(2, e.toString());
        }
    }

    /** Fetches a file the server holds into a local file. */
    void download(String url, File to) throws HyphenateException {
        try {
            InputStream in = new URL(url).openStream();
            FileOutputStream out = new FileOutputStream(to);
            out.write(read(in));
            out.close();
        } catch (IOException e) {
            throw new HyphenateException(2, e.toString());
        }
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; in != null && (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        if (in != null) {
            in.close();
        }
        return out.toByteArray();
    }

    /** The current user's local store (conversations and groups); empty when nobody is logged in. */
    private File store() {
        return new File(context.getFilesDir(), "hyphenate_" + user + ".json");
    }

    synchronized void load() {
        JSONObject json = new JSONObject();
        try {
            if (user != null && store().exists()) {
                json = new JSONObject(new String(read(new FileInputStream(store())), "UTF-8"));
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        chatManager.load(json.optJSONObject("conversations"));
        groupManager.load(json.optJSONObject("groups"));
    }

    synchronized void save() {
        if (user == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject().put("conversations", chatManager.toJson())
                    .put("groups", groupManager.toJson());
            FileOutputStream out = new FileOutputStream(store());
            out.write(json.toString().getBytes("UTF-8"));
            out.close();
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }
}
