/*
 * Drives IMMainView and IMConversationListView with messages sent to the logged-in user through
 * ChatStand. The first test checks a conversation row's name, text and unread count, and the emoji
 * image in its text. It then checks that a tap opens IMChatActivity and that a real long press
 * deletes the conversation, both from the list and from ImManagerHolder. The second test opens
 * IMMainActivity after a group is left and another dissolved, and expects both conversations still
 * listed. The third resumes the list repeatedly while conversations are deleted, checking that a
 * reload that is delivered late does not bring deleted rows back.
 */
package com.calroria.ui;

import static com.calroria.ui.ChatStand.sendText;
import static com.calroria.ui.ChatStand.shows;
import static com.calroria.ui.ChatStand.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ListView;

import com.calroria.ImUiApplication;
import com.calroria.R;
import com.calroria.chat.ImManagerHolder;
import com.calroria.ui.widget.IMConversationListView;
import com.calroria.ui.widget.IMMainView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

/** The conversation list of IMMainView: rows, a tap opens the chat, a long press deletes; left and dissolved groups. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImUiApplication.class)
public class ConversationListTest {

    @After
    public void tearDown() {
        ChatStand.closeAll();
    }

    @Test
    public void listsOpensAndDeletesConversations() throws Exception {
        String me = ChatStand.newUser("我");
        final String peer = ChatStand.newUser("小红");
        ChatStand.login(me);
        Activity activity = ChatStand.open(Activity.class, null);
        IMMainView main = new IMMainView(activity);
        activity.setContentView(main);
        main.init(activity);

        // The row keeps the raw text "一起吃饭[微笑]", but tvContent is expected to carry exactly one
        // ImageSpan for the emoji part.
        sendText(peer, me, "一起吃饭[微笑]");
        final ListView list = (ListView) findList(main);
        waitFor(shows(list, "小红"));
        waitFor(shows(list, "一起吃饭[微笑]"));
        // "1" is the unread count for the single message received.
        waitFor(shows(list, "1"));
        // getChildAt(0) is the only conversation, since only one peer has written.
        TextView content = (TextView) list.getChildAt(0).findViewById(R.id.tvContent);
        assertEquals(1, ((Spanned) content.getText()).getSpans(0, content.length(), ImageSpan.class).length);

        final View row = list.getChildAt(0);
        row.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(IMChatActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(peer, opened.getStringExtra("userId"));
        // A conversation made by sendText is expected to open with chatType 1.
        assertEquals(1, opened.getIntExtra("chatType", 0));

        // a finger held on the row past the long-press time, then lifted
        long down = SystemClock.uptimeMillis();
        // Both events share downTime and position, so the view treats them as one gesture; idleFor
        // advances the main looper clock one second, past the long-press timeout, so the
        // long-press callback runs before ACTION_UP.
        row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        row.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // A long press must not also count as a tap, so no activity is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 0;
            }
        });
        // Deletion is checked in ImManagerHolder too, not just in the adapter's count.
        assertFalse(ImManagerHolder.getInstance().getConversations().containsKey(peer));
    }

    @Test
    public void outlivesLeftAndDissolvedGroups() throws Exception {
        String me = ChatStand.newUser("我");
        String owner = ChatStand.newUser("队长");
        // me is a plain member of left, which owner created, and me owns dissolved, so leaveGroup
        // and destroyGroup below are each open to me.
        String left = ChatStand.newGroup(owner, "篮球队", false, me);
        String dissolved = ChatStand.newGroup(me, "足球队", false, owner);
        ChatStand.login(me);
        ChatStand.send(owner, left, "TXT", new JSONObject().put("text", "训练"), "GroupChat");
        ChatStand.send(owner, dissolved, "TXT", new JSONObject().put("text", "比赛"), "GroupChat");
        sendText(owner, me, "你好");
        // Three conversations, two groups and one direct chat, must exist before the groups are
        // left or destroyed.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ImManagerHolder.getInstance().getConversations().size() == 3;
            }
        });
        ImManagerHolder.getInstance().leaveGroup(left);
        ImManagerHolder.getInstance().destroyGroup(dissolved);

        IMMainActivity activity = ChatStand.open(IMMainActivity.class, null);
        // The IMMainView is expected to be the first child of the content frame.
        ListView list = (ListView) findList((IMMainView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        waitFor(shows(list, "队长"));
        // After the wait on the direct chat's row, the group rows are checked once without
        // waiting, because the same load should have produced them.
        assertTrue(shows(list, "篮球队").call());
        assertTrue(shows(list, "比赛").call());
    }

    @Test
    public void reloadsWhileAnEarlierReloadIsDelivering() throws Exception {
        String me = ChatStand.newUser("我");
        String a = ChatStand.newUser("小红");
        String b = ChatStand.newUser("小刚");
        ChatStand.login(me);
        sendText(a, me, "早");
        sendText(b, me, "好");
        Activity activity = ChatStand.open(Activity.class, null);
        IMConversationListView list = new IMConversationListView(activity);
        activity.setContentView(list);
        list.init(activity);
        list.onResume();
        waitFor(shows(list, "小红"));
        waitFor(shows(list, "小刚"));

        // the user info of this reload reaches the main thread only after the next reload
        list.onResume();
        // b is deleted between the two reloads, so the first reload's late delivery still names 小刚
        // and must not restore that row.
        ImManagerHolder.getInstance().deleteConversation(b, true);
        list.onResume();
        waitFor(gone(list, "小刚"));
        assertTrue(shows(list, "小红").call());
        ImManagerHolder.getInstance().deleteConversation(a, true);
        list.onResume();
        waitFor(gone(list, "小红"));
        // onDestroy is called by hand, matching the manual onResume calls.
        list.onDestroy();
    }

    /**
     * Returns the negation of shows, so that waitFor can wait for a row to disappear.
     */
    private static Callable<Boolean> gone(final View list, final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return !shows(list, text).call();
            }
        };
    }

    /**
     * Returns the first direct child that is an IMConversationListView, or null if IMMainView has
     * none.
     */
    private static View findList(IMMainView main) {
        for (int i = 0; i < main.getChildCount(); i++) {
            if (main.getChildAt(i) instanceof IMConversationListView) {
                return main.getChildAt(i);
            }
        }
        return null;
    }
}
