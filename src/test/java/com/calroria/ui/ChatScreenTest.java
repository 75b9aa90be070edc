/*
 * Drives IMChatActivity opened the way a conversation row opens it, using ChatStand for accounts,
 * peer messages and polling. The first test seeds history from a peer and checks that the screen
 * shows it. It then sends typed text and an emoji with the expected push attributes, and checks
 * that a row renders for each message type the peer sends. The second test sends a message before
 * the user's own profile has come back. tearDown closes every screen opened and logs out.
 */
package com.calroria.ui;

import static com.calroria.ui.ChatStand.send;
import static com.calroria.ui.ChatStand.sendText;
import static com.calroria.ui.ChatStand.shows;
import static com.calroria.ui.ChatStand.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.calroria.ImUiApplication;
import com.calroria.R;
import com.calroria.chat.ImManagerHolder;
import com.calroria.model.IMConversation;
import com.calroria.model.IMMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

/** The chat screen as a conversation row opens it (userId, chatType 1). */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImUiApplication.class)
public class ChatScreenTest {

    @After
    public void tearDown() {
        // Closes every screen opened through ChatStand and logs out, so no receiver or session
        // leaks into the next test.
        ChatStand.closeAll();
    }

    @Test
    public void showsHistorySendsTextAndEmojiAndReceivesEachRowType() throws Exception {
        String me = ChatStand.newUser("我");
        final String peer = ChatStand.newUser("小明");
        ChatStand.login(me);
        sendText(peer, me, "早上好");
        // This is the conversation the screen shows; its message count confirms the history has
        // arrived before the screen opens.
        final IMConversation conversation = ImManagerHolder.getInstance().getConversation(peer,
                IMConversation.IMConversationType.Chat, true);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return conversation.getMessageCount() == 1;
            }
        });

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IMChatActivity.class)
                .putExtra("userId", peer).putExtra("chatType", 1);
        // ChatStand.open records the controller, so tearDown can close the screen.
        IMChatActivity activity = ChatStand.open(IMChatActivity.class, intent);
        View root = activity.findViewById(R.id.container);
        waitFor(shows(root, "早上好"));
        // The peer's nickname, set by newUser, is expected on the screen as well.
        waitFor(shows(root, "小明"));

        EditText input = (EditText) activity.findViewById(R.id.et_sendmessage);
        input.setText("你好");
        activity.findViewById(R.id.btn_send).performClick();
        waitFor(shows(root, "你好"));
        IMMessage sent = conversation.getLastMessage();
        // A sent message carries the sender's nickname and a push title of the form nickname:text.
        assertEquals("我", sent.getStringAttribute("nickname", null));
        assertEquals("我:你好", sent.getJsonObjectAttribute("em_apns_ext").getString("em_push_title"));

        activity.findViewById(R.id.btn_emoji).performClick();
        View menu = activity.findViewById(R.id.emojicon_menu);
        assertEquals(View.VISIBLE, menu.getVisibility());
        // The result is ignored. The call only measures and lays out the tree, so the emoji pager
        // has created its first page before getChildAt(0).
        shows(root, "").call();
        // The menu's first child is the ViewPager, and the pager's first child is the first page's
        // GridView.
        GridView grid = (GridView) ((ViewPager) ((ViewGroup) menu).getChildAt(0)).getChildAt(0);
        grid.performItemClick(null, 0, 0);
        // Clicking item 0 inserts the text [微笑], drawn by exactly one ImageSpan.
        assertEquals("[微笑]", input.getText().toString());
        assertEquals(1, input.getText().getSpans(0, input.length(), ImageSpan.class).length);
        activity.findViewById(R.id.btn_send).performClick();
        waitFor(shows(root, "[微笑]"));
        // For an emoji message the push title carries [表情] in place of the emoji text.
        assertEquals("我:[表情]", conversation.getLastMessage().getJsonObjectAttribute("em_apns_ext").getString("em_push_title"));

        sendText(peer, me, "在吗");
        byte[] picture = Files.readAllBytes(Paths.get("src/main/res/drawable/ease_default_avatar.png"));
        // The image body is the JSON that the service returns for the uploaded picture bytes.
        send(peer, me, "IMAGE", ChatStand.call("POST", "/files", peer, picture), "Chat");
        send(peer, me, "VOICE", new JSONObject().put("length", 3), "Chat");
        send(peer, me, "VIDEO", new JSONObject(), "Chat");
        send(peer, me, "LOCATION", new JSONObject().put("lat", 39.9).put("lng", 116.4).put("address", "北京"), "Chat");
        send(peer, me, "FILE", new JSONObject().put("filename", "课表.pdf"), "Chat");
        waitFor(shows(root, "在吗"));
        // The digest text expected in each row; the voice row includes its length 3 followed by a
        // quote mark.
        for (String digest : new String[] {"[语音] 3\"", "[视频]", "[位置]", "[文件]"}) {
            waitFor(shows(root, digest));
        }
        // The image view sits in the same parent as the [图片] label. The test waits until the
        // picture has loaded as a bitmap and the view is visible.
        final ImageView image = (ImageView) ((ViewGroup) ChatStand.find(root, "[图片]").getParent()).findViewById(R.id.image);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return image.getVisibility() == View.VISIBLE && image.getDrawable() instanceof BitmapDrawable;
            }
        });
    }

    @Test
    public void sendsBeforeOwnProfileHasLoaded() throws Exception {
        String me = ChatStand.newUser("我");
        String peer = ChatStand.newUser("小明");
        ChatStand.login(me);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IMChatActivity.class)
                .putExtra("userId", peer).putExtra("chatType", 1);
        // onCreate starts loading the user's own profile; its answer has not come back yet
        ActivityController<IMChatActivity> controller = Robolectric.buildActivity(IMChatActivity.class, intent).create();
        IMMessage message = IMMessage.createTextMessage("你好", peer);
        // onMessageSend is called directly on the created screen, before resume and before the
        // profile answer.
        controller.get().onMessageSend(message);
        // groupId is expected as an empty string, not missing, even though no profile has loaded.
        assertEquals("", message.getStringAttribute("groupId", null));
        // This screen was not opened through ChatStand.open, so it must be destroyed here.
        controller.destroy();
    }
}
