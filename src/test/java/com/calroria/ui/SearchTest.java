/*
 * Drives the contact search screen under Robolectric against users and groups made through
 * ChatStand, then checks both what the screen shows and what ChatStand.call reads back for the
 * same groups. Each test opens IMContactSearchActivity with a search type extra, types into
 * edKeyword and clicks btnSearch. Robolectric only records the screens a screen starts, so each
 * follow-up screen is opened by hand from the intent the previous one recorded. The nested
 * Phonebook provider is registered under the contacts authority by one test and keeps every cursor
 * it returns, so that test can check they are all closed.
 */
package com.calroria.ui;

import static com.calroria.ui.ChatStand.call;
import static com.calroria.ui.ChatStand.clickRow;
import static com.calroria.ui.ChatStand.shows;
import static com.calroria.ui.ChatStand.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.calroria.ImUiApplication;
import com.calroria.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The search screen as the contact views open it: groups found, joined or applied for, a new group; users found page by page. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImUiApplication.class)
public class SearchTest {

    @After
    public void tearDown() {
        // JUnit runs this after every test, failed ones included, so whatever ChatStand opened is
        // closed before the next test starts.
        ChatStand.closeAll();
    }

    /**
     * Builds the intent with a hint text, the search type ("TYPE_GROUP" or "TYPE_CHAT" here) and
     * an empty FRIENDS_DATA list, then lets ChatStand.open start the screen from it.
     */
    private static IMContactSearchActivity open(String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IMContactSearchActivity.class)
                .putExtra("KEY_WORD_HINT", "填写关键字").putExtra("SEARCH_TYPE", type)
                .putStringArrayListExtra("FRIENDS_DATA", new ArrayList<String>());
        return ChatStand.open(IMContactSearchActivity.class, intent);
    }

    /**
     * Sets the keyword and clicks the button directly; no keyboard action is involved, so the
     * screen's click handler is what reads the field.
     */
    private static void search(Activity activity, String keyword) {
        ((EditText) activity.findViewById(R.id.edKeyword)).setText(keyword);
        activity.findViewById(R.id.btnSearch).performClick();
    }

    @Test
    public void findsJoinsAppliesAndCreatesGroups() throws Exception {
        final String me = ChatStand.newUser("我");
        String owner = ChatStand.newUser("队长");
        // Both names carry the string newUser returned for the searcher, which is also the search
        // keyword, so one search lists both groups; the last argument is false for the group
        // joined directly and true for the one that takes applications.
        final String open = ChatStand.newGroup(owner, "篮球队" + me, false);
        final String closed = ChatStand.newGroup(owner, "篮球迷" + me, true);
        ChatStand.login(me);

        IMContactSearchActivity activity = open("TYPE_GROUP");
        ListView list = (ListView) activity.findViewById(R.id.listview);
        search(activity, me);
        waitFor(shows(list, "篮球队" + me));
        waitFor(shows(list, "篮球迷" + me));

        // Clicking the open group's row must start the join screen with that group's id in the
        // groupId extra.
        clickRow(list, "篮球队" + me);
        Intent join = shadowOf(activity).getNextStartedActivity();
        assertEquals(open, join.getStringExtra("groupId"));
        // The join screen for the open group must show the direct-join caption before its centre
        // button is pressed.
        IMJoinGroupActivity joinScreen = ChatStand.open(IMJoinGroupActivity.class, join);
        waitFor(shows(joinScreen.findViewById(android.R.id.content), "直接加入"));
        joinScreen.findViewById(R.id.btnCenter).performClick();
        final IMJoinGroupActivity joining = joinScreen;
        // Joining ends by finishing the join screen, so waiting on isFinishing covers the server
        // round trip before the next started screen and the membership are checked.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return joining.isFinishing();
            }
        });
        assertEquals(IMGroupInfoActivity.class.getName(), shadowOf(joinScreen).getNextStartedActivity().getComponent().getClassName());
        // The membership is read back from the server: the group's members array, as JSON text,
        // must contain the user.
        assertTrue(call("GET", "/groups/" + open, me, null).getJSONArray("members").toString().contains(me));

        // The closed group leads to the same join screen, but with the apply caption and a reason
        // field that is filled in before sending.
        clickRow(list, "篮球迷" + me);
        IMJoinGroupActivity applyScreen = ChatStand.open(IMJoinGroupActivity.class, shadowOf(activity).getNextStartedActivity());
        waitFor(shows(applyScreen.findViewById(android.R.id.content), "申请加入"));
        ((EditText) applyScreen.findViewById(R.id.edReason)).setText("喜欢篮球");
        applyScreen.findViewById(R.id.btnCenter).performClick();
        // the user cancels the wait and leaves before the answer is in
        ShadowDialog.getLatestDialog().cancel();
        // Finishing the screen while its request is still out checks that the late answer neither
        // gets lost nor leaves a dialog showing.
        applyScreen.finish();
        // The application must still reach the server although the screen that sent it is gone.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return ChatStand.call("GET", "/groups/" + closed, me, null).getJSONArray("applications").toString().contains(me);
            }
        });
        // Runs after the server already holds the application, so whatever the late answer posts
        // has had its turn before the dialog check.
        ChatStand.settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Row 0 of the group result list is the entry that creates a new group; the found groups
        // come below it.
        list.getChildAt(0).performClick();
        Intent create = shadowOf(activity).getNextStartedActivity();
        assertEquals(IMNewGroupActivity.class.getName(), create.getComponent().getClassName());
        IMNewGroupActivity newGroup = ChatStand.open(IMNewGroupActivity.class, create);
        ((EditText) newGroup.findViewById(R.id.edGroupName)).setText("新群");
        newGroup.findViewById(R.id.btnCenter).performClick();
        final IMNewGroupActivity creating = newGroup;
        // Creating finishes the new-group screen; the id of the group it made comes back in the
        // groupId extra of the screen it starts next.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return creating.isFinishing();
            }
        });
        String id = shadowOf(newGroup).getNextStartedActivity().getStringExtra("groupId");
        // The server must hold the typed name and record the searcher as the owner.
        assertEquals("新群", call("GET", "/groups/" + id, me, null).getString("name"));
        assertEquals(me, call("GET", "/groups/" + id, me, null).getString("owner"));
    }

    /** The address book: two contacts of a number each; it keeps the cursors it hands out. */
    public static class Phonebook extends ContentProvider {
        /**
         * Static so the test can reach the cursors; the test clears it before the screen opens,
         * and both query and the test's check hold the provider's monitor while they touch it.
         */
        static final List<Cursor> CURSORS = new ArrayList<Cursor>();

        @Override
        public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor;
            // A contacts query gets two contacts with ids 1 and 2; every other uri is answered as
            // a phone number lookup.
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                cursor = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
                cursor.addRow(new Object[] {1, "甲"});
                cursor.addRow(new Object[] {2, "乙"});
            } else {
                cursor = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER});
                // The number's last digit is the selection's last character, so a selection ending
                // in contact id 2 gives a number ending in 2; an empty selection makes charAt
                // throw.
                cursor.addRow(new Object[] {"138-0000 000" + selection.charAt(selection.length() - 1)});
            }
            // Every cursor handed out is recorded, whether or not the caller closes it later.
            CURSORS.add(cursor);
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void readsThePhonebookAndClosesItsCursors() throws Exception {
        // Grants READ_CONTACTS before the screen starts, since the screen reads the address book
        // while it opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Registers Phonebook for the contacts authority, so the screen's contact and phone
        // queries reach the query method above.
        final Phonebook phonebook = Robolectric.setupContentProvider(Phonebook.class, ContactsContract.AUTHORITY);
        // Cleared after registration because CURSORS is static and would otherwise still hold
        // cursors from earlier tests in the same JVM.
        Phonebook.CURSORS.clear();
        open("TYPE_CHAT");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Same monitor as the synchronized query, so the list is never walked while a
                // query is adding to it.
                synchronized (phonebook) {
                    for (Cursor cursor : Phonebook.CURSORS) {
                        if (!cursor.isClosed()) {
                            return false;
                        }
                    }
                    // Three queries are expected, the contact list plus one phone lookup for each
                    // of the two contacts; the wait ends only when all three exist and none is
                    // open.
                    return Phonebook.CURSORS.size() == 3;
                }
            }
        });
    }

    @Test
    public void userSearchPages() throws Exception {
        // The first six characters of a random UUID mark the three names, and the same tag later
        // serves as the keyword, so the search matches these three users.
        String tag = java.util.UUID.randomUUID().toString().substring(0, 6);
        for (String name : new String[] {"甲", "乙", "丙"}) {
            ChatStand.newUser(name + tag);
        }
        IMContactSearchActivity activity = open("TYPE_CHAT");
        // A keyword of a single space must be refused with an alert that asks for a keyword.
        search(activity, " ");
        assertEquals("请输入关键字！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ListView list = (ListView) activity.findViewById(R.id.listview);
        search(activity, tag);
        // After the first search the first two names are listed; the wait covers the second, and
        // the first must already be there.
        waitFor(shows(list, "乙" + tag));
        assertTrue(shows(list, "甲" + tag).call());
        // tvMore is visible while more results can be loaded; clicking it adds the third name and
        // hides it, as no further page remains.
        View more = activity.findViewById(R.id.tvMore);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        waitFor(shows(list, "丙" + tag));
        assertEquals(View.GONE, more.getVisibility());
    }
}
