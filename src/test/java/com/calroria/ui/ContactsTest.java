/*
 * Drives the contacts screens against server state that ChatStand sets up before login: two
 * friends, a blacklisted user, one group, and a friend request sent after login so that it arrives
 * as an invitation. One plain Activity hosts IMContactExpandableListView first and IMContactView
 * afterwards. Between the two, the test follows the row tap into IMUserDetailActivity through the
 * intent it starts, removes the friend there and waits for the server to confirm. Because that
 * removal comes first, the tab view sees only one friend left. tearDown's closeAll runs after
 * every test, whether it passed or failed.
 */
package com.calroria.ui;

import static com.calroria.ui.ChatStand.befriend;
import static com.calroria.ui.ChatStand.call;
import static com.calroria.ui.ChatStand.clickRow;
import static com.calroria.ui.ChatStand.shows;
import static com.calroria.ui.ChatStand.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.calroria.ImUiApplication;
import com.calroria.R;
import com.calroria.ui.widget.IMContactExpandableListView;
import com.calroria.ui.widget.IMContactView;
import com.calroria.util.InviteManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/** The friend list with the new-friends row, the three tabs of IMContactView, a friend's detail screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImUiApplication.class)
public class ContactsTest {

    @After
    public void tearDown() {
        ChatStand.closeAll();
    }

    @Test
    public void friendsTabsAndDetail() throws Exception {
        final String me = ChatStand.newUser("我");
        final String zhang = ChatStand.newUser("张三");
        String li = ChatStand.newUser("李四");
        String wang = ChatStand.newUser("王五");
        befriend(me, zhang);
        befriend(me, li);
        // wang is blacklisted by me, not befriended, so he is expected only on the third tab
        // (btnRight) at the end.
        call("POST", "/blacklist/" + wang, me, new JSONObject());
        ChatStand.newGroup(me, "读书会", false);
        ChatStand.login(me);
        // A fresh user sends this request after login, so it arrives as an invitation; the
        // new-friends row is expected to show its count "1".
        call("POST", "/contacts/" + me, ChatStand.newUser("赵六"), new JSONObject());

        final Activity activity = ChatStand.open(Activity.class, null);
        IMContactExpandableListView friends = new IMContactExpandableListView(activity);
        activity.setContentView(friends);
        friends.init(activity);
        // The list is resumed only after InviteManager holds exactly one message, so the count row
        // has something to show.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return InviteManager.getInstance().getMessages(activity).size() == 1;
            }
        });
        // The widget is not driven by the activity lifecycle here, so onResume is called by hand
        // to load its rows.
        friends.onResume();
        ViewGroup found = null;
        // The ExpandableListView is found by type among the widget's direct children; if there is
        // none, list stays null and the waits below fail.
        for (int i = 0; i < friends.getChildCount(); i++) {
            if (friends.getChildAt(i) instanceof ExpandableListView) {
                found = (ViewGroup) friends.getChildAt(i);
            }
        }
        final ViewGroup list = found;
        // Each text is waited for in turn: the new-friends row, its count, then each section
        // letter with its friend.
        for (String text : new String[] {"新的朋友", "1", "L", "李四", "Z", "张三"}) {
            waitFor(shows(list, text));
        }

        clickRow(list, "张三");
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(IMUserDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(zhang, detail.getStringExtra("username"));
        IMUserDetailActivity detailScreen = ChatStand.open(IMUserDetailActivity.class, detail);
        View root = detailScreen.findViewById(android.R.id.content);
        waitFor(shows(root, "张三"));
        // me and zhang are friends, so the add-friend button is expected to be hidden.
        assertEquals(View.GONE, detailScreen.findViewById(R.id.btnAddFriend).getVisibility());
        detailScreen.findViewById(R.id.btnSendMsg).performClick();
        Intent chat = shadowOf(detailScreen).getNextStartedActivity();
        assertEquals(IMChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(zhang, chat.getStringExtra("userId"));
        detailScreen.findViewById(R.id.btnRemove).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The removal is checked on the server's contact list rather than in the UI, since the
        // confirm dialog's work finishes off the main thread.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return !ChatStand.call("GET", "/contacts", me, null).getJSONArray("data").toString().contains(zhang);
            }
        });

        // The tab view is built after zhang's removal, so its first tab should list only li.
        IMContactView tabs = new IMContactView(activity);
        activity.setContentView(tabs);
        tabs.init(activity);
        final View tabList = tabs.findViewById(R.id.listview);
        waitFor(shows(tabList, "李四"));
        tabs.findViewById(R.id.btnCenter).performClick();
        waitFor(shows(tabList, "读书会"));
        tabs.findViewById(R.id.btnRight).performClick();
        waitFor(shows(tabList, "王五"));
        // Switching to the right tab must replace the rows rather than append to them, and that
        // tab's button must be left selected.
        assertFalse(ChatStand.texts(tabList).contains("李四"));
        assertTrue(tabs.findViewById(R.id.btnRight).isSelected());
    }
}
