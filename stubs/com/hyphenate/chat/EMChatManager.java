package com.hyphenate.chat;

import com.hyphenate.EMMessageListener;
import com.hyphenate.exceptions.HyphenateException;
import com.hyphenate.util.PathUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the chat SDK (not the real SDK, see EMClient): conversations, sending, and messages arriving. */
public class EMChatManager {
    private final EMClient client;
    private final Map<String, EMConversation> conversations = new LinkedHashMap<>();
    private final List<EMMessageListener> listeners = new CopyOnWriteArrayList<>();

    EMChatManager(EMClient client) {
        this.client = client;
    }

    public void addMessageListener(EMMessageListener listener) {
        listeners.add(listener);
    }

    public void removeMessageListener(EMMessageListener listener) {
        listeners.remove(listener);
    }

    /** Stores the message in its conversation and sends it on a worker thread; its status callback tells the end. */
    public void sendMessage(final EMMessage message) {
        message.status = EMMessage.Status.INPROGRESS;
        EMConversation.EMConversationType type = message.chatType == EMMessage.ChatType.Chat
                ? EMConversation.EMConversationType.Chat : message.chatType == EMMessage.ChatType.GroupChat
                ? EMConversation.EMConversationType.GroupChat : EMConversation.EMConversationType.ChatRoom;
        getConversation(message.to, type, true).add(message);
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    if (message.body instanceof EMFileMessageBody) {
                        EMFileMessageBody file = (EMFileMessageBody) message.body;
                        file.remoteUrl = client.call("POST", "/files",
                                EMClient.read(new FileInputStream(file.localUrl))).getString("url");
                    }
                    JSONObject sent = client.call("POST", "/messages", message.toJson());
                    message.msgId = sent.getString("id");
                    message.msgTime = sent.getLong("time");
                    message.status = EMMessage.Status.SUCCESS;
                    client.save();
                    if (message.callback != null) {
                        message.callback.onSuccess();
                    }
                } catch (HyphenateException | JSONException | IOException e) {
                    message.status = EMMessage.Status.FAIL;
                    client.save();
                    if (message.callback != null) {
                        message.callback.onError(e instanceof HyphenateException
                                ? ((HyphenateException) e).getErrorCode() : 2, e.getMessage());
                    }
                }
            }
        }).start();
    }

    public void ackMessageRead(String to, String msgId) throws HyphenateException {
        try {
            client.call("POST", "/messages/" + msgId + "/read", new JSONObject().put("to", to));
        } catch (JSONException e) {
            throw new HyphenateException(2, e.toString());
        }
    }

    public void setVoiceMessageListened(EMMessage message) {
        message.listened = true;
        client.save();
    }

    /** Fetches the message's file into the SDK's image or voice folder; the message's status callback tells the end. */
    public void downloadAttachment(EMMessage message) {
        // This stub downloads on the caller's thread and runs the callback before returning,
        // whereas the real SDK's downloadAttachment works asynchronously. Received images are
        // fetched from onEvent on the event-polling thread, so other events wait until the
        // download ends.
        EMFileMessageBody file = (EMFileMessageBody) message.body;
        File dir = message.type == EMMessage.Type.VOICE ? PathUtil.getInstance().getVoicePath()
                : PathUtil.getInstance().getImagePath();
        File to = new File(dir, file.fileName != null ? file.fileName : message.msgId);
        file.status = EMFileMessageBody.EMDownloadStatus.DOWNLOADING;
        try {
            client.download(file.remoteUrl, to);
            file.localUrl = to.getAbsolutePath();
            file.status = EMFileMessageBody.EMDownloadStatus.SUCCESSED;
            client.save();
            if (message.callback != null) {
                message.callback.onSuccess();
            }
        } catch (HyphenateException e) {
            file.status = EMFileMessageBody.EMDownloadStatus.FAILED;
            if (message.callback != null) {
                message.callback.onError(e.getErrorCode(), e.getMessage());
            }
        }
    }

    public void downloadThumbnail(EMMessage message) {
        // In this stub a thumbnail request fetches the whole attachment into the same image or
        // voice folder, unlike the real SDK, which downloads only the thumbnail.
        downloadAttachment(message);
    }

    public void loadAllConversations() {
        client.load();
    }

    public synchronized EMConversation getConversation(String id) {
        return conversations.get(id);
    }

    public synchronized EMConversation getConversation(String id, EMConversation.EMConversationType type,
            boolean createIfNotExists) {
        EMConversation conversation = conversations.get(id);
        if (conversation == null && createIfNotExists) {
            conversation = new EMConversation(id, type);
            conversations.put(id, conversation);
        }
        return conversation;
    }

    public boolean deleteConversation(String id, boolean deleteMessages) {
        boolean deleted;
        synchronized (this) {
            // The deleteMessages flag is ignored in this stub: the conversation always leaves the
            // in-memory map and the user's store file. The real SDK deletes the stored messages
            // only when the flag is true.
            deleted = conversations.remove(id) != null;
        }
        client.save();
        return deleted;
    }

    public synchronized EMMessage getMessage(String msgId) {
        for (EMConversation conversation : conversations.values()) {
            for (EMMessage m : conversation.getAllMessages()) {
                if (m.msgId.equals(msgId)) {
                    return m;
                }
            }
        }
        return null;
    }

    public synchronized Map<String, EMConversation> getAllConversations() {
        return new LinkedHashMap<>(conversations);
    }

    /** A message sent to this user, or the read mark of one this user sent. */
    void onEvent(String kind, JSONObject event) throws JSONException {
        if (kind.equals("read")) {
            EMMessage m = getMessage(event.getString("id"));
            if (m != null) {
                m.acked = true;
                client.save();
                for (EMMessageListener l : listeners) {
                    l.onMessageRead(Collections.singletonList(m));
                }
            }
            return;
        }
        JSONObject json = event.getJSONObject("message");
        EMMessage m = EMMessage.fromJson(json.put("direct", "RECEIVE").put("status", "SUCCESS"));
        m.unread = true;
        if (m.type == EMMessage.Type.IMAGE) {
            downloadThumbnail(m);                    // a received image arrives with its thumbnail
        }
        EMConversation.EMConversationType type = EMConversation.EMConversationType.valueOf(m.chatType.name());
        getConversation(m.conversationId(), type, true).add(m);
        client.save();
        List<EMMessage> list = Collections.singletonList(m);
        for (EMMessageListener l : listeners) {
            if (m.type == EMMessage.Type.CMD) {
                l.onCmdMessageReceived(list);
            } else {
                l.onMessageReceived(list);
            }
        }
    }

    synchronized void load(JSONObject json) {
        conversations.clear();
        if (json == null) {
            return;
        }
        try {
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String id = it.next();
                JSONObject c = json.getJSONObject(id);
                EMConversation conversation = new EMConversation(id,
                        EMConversation.EMConversationType.valueOf(c.getString("type")));
                JSONArray messages = c.getJSONArray("messages");
                for (int i = 0; i < messages.length(); i++) {
                    conversation.add(EMMessage.fromJson(messages.getJSONObject(i)));
                }
                conversations.put(id, conversation);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (EMConversation c : conversations.values()) {
            JSONArray messages = new JSONArray();
            for (EMMessage m : c.getAllMessages()) {
                messages.put(m.toJson());
            }
            json.put(c.conversationId(), new JSONObject().put("type", c.getType().name()).put("messages", messages));
        }
        return json;
    }
}
