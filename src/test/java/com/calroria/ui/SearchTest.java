package com.calroria.ui;

import static com.calroria.ui.ChatStand.call;
import static com.calroria.ui.ChatStand.clickRow;
import static com.calroria.ui.ChatStand.shows;
import static com.calroria.ui.ChatStand.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.calroria.ImUiApplication;
import com.calroria.R;
import com.calroria.model.UserInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** J39: the search screen as the contact views open it: groups found, joined or applied for, a new group; user pages. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImUiApplication.class)
public class SearchTest {

    @After
    public void tearDown() {
        ChatStand.closeAll();
        UiContextProvider.getInstance().setUserSearchProvider(null);
    }

    private static IMContactSearchActivity open(String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IMContactSearchActivity.class)
                .putExtra("KEY_WORD_HINT", "填写关键字").putExtra("SEARCH_TYPE", type)
                .putStringArrayListExtra("FRIENDS_DATA", new ArrayList<String>());
        return ChatStand.open(IMContactSearchActivity.class, intent);
    }

    private static void search(Activity activity, String keyword) {
        ((EditText) activity.findViewById(R.id.edKeyword)).setText(keyword);
        activity.findViewById(R.id.btnSearch).performClick();
    }

    @Test
    public void findsJoinsAppliesAndCreatesGroups() throws Exception {
        final String me = ChatStand.newUser("我");
        String owner = ChatStand.newUser("队长");
        final String open = ChatStand.newGroup(owner, "篮球队" + me, false);
        final String closed = ChatStand.newGroup(owner, "篮球迷" + me, true);
        ChatStand.login(me);

        IMContactSearchActivity activity = open("TYPE_GROUP");
        ListView list = (ListView) activity.findViewById(R.id.listview);
        search(activity, me);
        waitFor(shows(list, "篮球队" + me));
        waitFor(shows(list, "篮球迷" + me));

        clickRow(list, "篮球队" + me);
        Intent join = shadowOf(activity).getNextStartedActivity();
        assertEquals(open, join.getStringExtra("groupId"));
        IMJoinGroupActivity joinScreen = ChatStand.open(IMJoinGroupActivity.class, join);
        waitFor(shows(joinScreen.findViewById(android.R.id.content), "直接加入"));
        joinScreen.findViewById(R.id.btnCenter).performClick();
        final IMJoinGroupActivity joining = joinScreen;
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return joining.isFinishing();
            }
        });
        assertEquals(IMGroupInfoActivity.class.getName(), shadowOf(joinScreen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(call("GET", "/groups/" + open, me, null).getJSONArray("members").toString().contains(me));

        clickRow(list, "篮球迷" + me);
        IMJoinGroupActivity applyScreen = ChatStand.open(IMJoinGroupActivity.class, shadowOf(activity).getNextStartedActivity());
        waitFor(shows(applyScreen.findViewById(android.R.id.content), "申请加入"));
        ((EditText) applyScreen.findViewById(R.id.edReason)).setText("喜欢篮球");
        applyScreen.findViewById(R.id.btnCenter).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return ChatStand.call("GET", "/groups/" + closed, me, null).getJSONArray("applications").toString().contains(me);
            }
        });

        list.getChildAt(0).performClick();
        Intent create = shadowOf(activity).getNextStartedActivity();
        assertEquals(IMNewGroupActivity.class.getName(), create.getComponent().getClassName());
        IMNewGroupActivity newGroup = ChatStand.open(IMNewGroupActivity.class, create);
        ((EditText) newGroup.findViewById(R.id.edGroupName)).setText("新群");
        newGroup.findViewById(R.id.btnCenter).performClick();
        final IMNewGroupActivity creating = newGroup;
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return creating.isFinishing();
            }
        });
        String id = shadowOf(newGroup).getNextStartedActivity().getStringExtra("groupId");
        assertEquals("新群", call("GET", "/groups/" + id, me, null).getString("name"));
        assertEquals(me, call("GET", "/groups/" + id, me, null).getString("owner"));
    }

    @Test
    public void userSearchPages() throws Exception {
        final List<String> asked = new ArrayList<String>();
        UiContextProvider.getInstance().setUserSearchProvider(new UiContextProvider.UserSearchProvider() {
            @Override
            public void search(String keyword, String pageToken, UiContextProvider.ResultCallback callback, int offset) {
                asked.add(keyword + "/" + pageToken);
                List<UserInfo> page = new ArrayList<UserInfo>();
                for (String name : pageToken == null ? new String[] {"u1", "u2"} : new String[] {"u3"}) {
                    UserInfo user = new UserInfo();
                    user.id = name;
                    user.nickname = "用户" + name;
                    page.add(user);
                }
                callback.onResult(page, pageToken == null ? "p2" : null);
            }
        });
        IMContactSearchActivity activity = open("TYPE_CHAT");
        ListView list = (ListView) activity.findViewById(R.id.listview);
        search(activity, "用户");
        waitFor(shows(list, "用户u2"));
        View more = activity.findViewById(R.id.tvMore);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        waitFor(shows(list, "用户u3"));
        assertEquals(View.GONE, more.getVisibility());
        assertTrue(shows(list, "用户u1").call());
        assertEquals(asked.subList(asked.size() - 2, asked.size()), java.util.Arrays.asList("用户/null", "用户/p2"));
    }
}
