/*
 * Tests IMContactChangeActivity on invitations that reach InviteManager after login: two friend
 * requests and one group application. The first test accepts one request, declines one and accepts
 * the application. It checks each row's result text and then the contacts and group members on the
 * server. The second test destroys the screen while a decline is still pending and checks that the
 * late result opens no new dialog.
 */
package com.calroria.ui;

import static com.calroria.ui.ChatStand.call;
import static com.calroria.ui.ChatStand.find;
import static com.calroria.ui.ChatStand.shows;
import static com.calroria.ui.ChatStand.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.calroria.ImUiApplication;
import com.calroria.R;
import com.calroria.util.InviteManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** The notices screen: a friend request accepted, one declined, a group application accepted. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImUiApplication.class)
public class InvitationsTest {

    @After
    public void tearDown() {
        ChatStand.closeAll();
    }

    @Test
    public void acceptsAndDeclines() throws Exception {
        final String me = ChatStand.newUser("我");
        final String a = ChatStand.newUser("甲");
        final String b = ChatStand.newUser("乙");
        final String c = ChatStand.newUser("丙");
        final String group = ChatStand.newGroup(me, "读书会", true);
        ChatStand.login(me);
        // a sends a reason and b does not; the reason is expected after a colon in the row's text.
        call("POST", "/contacts/" + me, a, new JSONObject().put("reason", "同学"));
        call("POST", "/contacts/" + me, b, new JSONObject());
        call("POST", "/groups/" + group + "/apply", c, new JSONObject().put("reason", "想加入"));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return InviteManager.getInstance().getMessages(RuntimeEnvironment.getApplication()).size() == 3;
            }
        });

        IMContactChangeActivity activity = ChatStand.open(IMContactChangeActivity.class, null);
        ListView list = (ListView) activity.findViewById(R.id.listview);
        waitFor(shows(list, "想添加您为好友:同学"));
        waitFor(shows(list, c + "想加入您的读书会:想加入"));

        // Judged by the result texts, btn1 accepts and btn0 declines.
        row(list, a).findViewById(R.id.btn1).performClick();
        waitFor(shows(list, "您已接受" + a + "的请求"));
        row(list, b).findViewById(R.id.btn0).performClick();
        waitFor(shows(list, "您已拒绝" + b + "的请求"));
        row(list, c).findViewById(R.id.btn1).performClick();
        waitFor(shows(list, "您接受了" + c + "加入读书会"));

        // The server must agree with the row texts: a is a contact, b is not, and c is a group
        // member.
        String contacts = call("GET", "/contacts", me, null).getJSONArray("data").toString();
        assertEquals(true, contacts.contains(a));
        assertEquals(false, contacts.contains(b));
        assertEquals(true, call("GET", "/groups/" + group + "/members", me, null).toString().contains(c));
    }

    @Test
    public void closedWhileDecliningFails() throws Exception {
        String me = ChatStand.newUser("我");
        String a = ChatStand.newUser("甲");
        ChatStand.login(me);
        call("POST", "/contacts/" + me, a, new JSONObject());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return InviteManager.getInstance().getMessages(RuntimeEnvironment.getApplication()).size() == 1;
            }
        });
        // the request is taken elsewhere, so declining it here fails
        call("POST", "/contacts/" + a, me, new JSONObject());

        // Built through a controller rather than ChatStand.open, so the screen can be paused and
        // destroyed in the middle of the request.
        ActivityController<IMContactChangeActivity> controller = Robolectric.buildActivity(IMContactChangeActivity.class).setup();
        ListView list = (ListView) controller.get().findViewById(R.id.listview);
        waitFor(shows(list, "想添加您为好友"));
        row(list, a).findViewById(R.id.btn0).performClick();
        // The dialog shown while the decline is pending.
        Dialog waiting = ShadowDialog.getLatestDialog();
        // the screen is destroyed (turned, say) while the decline is on its way
        controller.pause().stop().destroy();
        // Destroying the screen must dismiss the waiting dialog.
        assertFalse(waiting.isShowing());
        // The failed decline is delivered after destruction; the latest dialog must still be the
        // waiting one, so no error dialog was opened on the dead screen.
        ChatStand.runPosted();
        assertEquals(waiting, ShadowDialog.getLatestDialog());
    }

    /**
     * Scans only the list's current child rows and returns the first row containing name; throws
     * AssertionError if no row matches.
     */
    private static View row(ViewGroup list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), name) != null) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }
}
