/*
 * Tests IMGroupInfoActivity, opened with only a groupId extra as a join screen would open it, by
 * clicking through its dialogs. After each step the test checks the group record from the server:
 * edits to name and description, a member added through IMPickPersonActivity, a member kicked,
 * admin rights given, ownership handed over, and the group left. The pick result is delivered back
 * to the activity by hand. A second test feeds IMGroupAllPersonActivity a JSON member list
 * directly and checks its grid.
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
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.calroria.ImUiApplication;
import com.calroria.R;
import com.calroria.chat.ImManagerHolder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/** Group info as the join screen opens it (groupId): edit, members, admin, owner, leave; the all-members grid. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImUiApplication.class)
public class GroupInfoTest {
    /**
     * Set by editsMembersAdminsOwnerAndLeaves and read by groupOnServer; allMembersGridShowsRoles
     * sets neither field.
     */
    private String group;
    private String me;

    @After
    public void tearDown() {
        ChatStand.closeAll();
    }

    @Test
    public void editsMembersAdminsOwnerAndLeaves() throws Exception {
        me = ChatStand.newUser("我");
        final String jia = ChatStand.newUser("甲");
        String yi = ChatStand.newUser("乙");
        final String bing = ChatStand.newUser("丙");
        befriend(me, jia);
        befriend(me, yi);
        // bing starts in the group but is not a friend, while jia and yi are friends outside it,
        // so only they can be picked.
        group = ChatStand.newGroup(me, "读书会", false, bing);
        ChatStand.login(me);
        ImManagerHolder.getInstance().getFriendNames(RuntimeEnvironment.getApplication());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IMGroupInfoActivity.class).putExtra("groupId", group);
        IMGroupInfoActivity activity = ChatStand.open(IMGroupInfoActivity.class, intent);
        View root = activity.findViewById(android.R.id.content);
        final GridView grid = (GridView) activity.findViewById(R.id.gridview);
        // An empty description is shown as the placeholder "（暂无群简介）".
        waitFor(shows(root, "（暂无群简介）"));
        waitFor(shows(grid, "丙"));

        activity.findViewById(R.id.tvName).performClick();
        edit("读书会二");
        waitFor(shows(root, "读书会二"));
        activity.findViewById(R.id.tvIntroduction).performClick();
        edit("每周一本");
        waitFor(shows(root, "每周一本"));
        assertEquals("每周一本", groupOnServer().getString("desc"));

        // The last grid cell is the add cell, after the members; the all-members grid below has
        // the same layout.
        grid.getChildAt(grid.getChildCount() - 1).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The picker is opened with deleteSelection set to true.
        assertTrue(pick.getBooleanExtra("deleteSelection", false));
        IMPickPersonActivity picker = ChatStand.open(IMPickPersonActivity.class, pick);
        ListView people = (ListView) picker.findViewById(R.id.listview);
        waitFor(shows(people, "乙"));
        // The picker must not list bing's id.
        assertFalse(ChatStand.texts(people).contains(bing));
        people.performItemClick(null, ChatStand.texts(people).indexOf("甲"), 0);
        picker.findViewById(R.id.right_layout).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // retArray is a JSON array string of the picked usernames, here only jia.
        assertEquals(new JSONArray().put(jia).toString(), shadowOf(picker).getResultIntent().getStringExtra("retArray"));
        // Robolectric does not pass results between activities, so the picker's result is handed
        // to the group screen by hand.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        waitFor(shows(grid, "甲"));
        assertTrue(groupOnServer().getJSONArray("members").toString().contains(jia));

        memberAction(grid, "丙", "踢出群组");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return !shows(grid, "丙").call();
            }
        });
        assertFalse(groupOnServer().getJSONArray("members").toString().contains(bing));
        memberAction(grid, "甲", "添加管理员权限");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return groupOnServer().getJSONArray("admins").toString().contains(jia);
            }
        });
        // After the transfer a dialog whose message contains "成为新群主" is expected, and the server
        // owner is already jia before its button is pressed.
        memberAction(grid, "甲", "群组所有权给他（她）");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestDialog() instanceof AlertDialog
                        && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("成为新群主");
            }
        });
        assertEquals(jia, groupOnServer().getString("owner"));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ShadowAlertDialog.getLatestDialog().isShowing();
            }
        });
        // right_layout opens a menu; item 0 and then the confirm button leave the group, and the
        // screen finishes once the server has dropped me.
        activity.findViewById(R.id.right_layout).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final IMGroupInfoActivity screen = activity;
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        assertFalse(groupOnServer().getJSONArray("members").toString().contains(me));
    }

    @Test
    public void allMembersGridShowsRoles() throws Exception {
        // Two members with power 2 and 0; the grid should hold three cells, the two members and
        // the "添加人员" add cell.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IMGroupAllPersonActivity.class).putExtra("paramArray",
                "[{\"username\":\"u1\",\"avatar\":\"\",\"nickname\":\"群主\",\"power\":2},"
                        + "{\"username\":\"u2\",\"avatar\":\"\",\"nickname\":\"成员\",\"power\":0}]");
        IMGroupAllPersonActivity activity = ChatStand.open(IMGroupAllPersonActivity.class, intent);
        GridView grid = (GridView) activity.findViewById(R.id.gridview);
        assertEquals(3, grid.getAdapter().getCount());
        assertTrue(shows(grid, "群主").call() && shows(grid, "成员").call() && shows(grid, "添加人员").call());
    }

    private JSONObject groupOnServer() throws Exception {
        return call("GET", "/groups/" + group, me, null);
    }

    /** Taps the member's cell and picks the action from its menu. */
    private static void memberAction(GridView grid, String nickname, String action) throws Exception {
        waitFor(shows(grid, nickname));
        clickRow(grid, nickname);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(java.util.Arrays.asList(shadowOf(menu).getItems()).indexOf(action));
    }

    /** Types into the open edit dialog and confirms. */
    private static void edit(String text) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
