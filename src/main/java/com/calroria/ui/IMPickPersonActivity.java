/*
 * Lists the user's contacts with checkboxes. The "usernameList" JSON array either removes those
 * users from the list or ticks them in advance. Two parallel lists keep the real usernames apart
 * from the labels shown, so labels can switch to nicknames as UserInfoLoader answers. On confirm,
 * the ticked positions are mapped back to usernames and returned as JSON.
 */
package com.calroria.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calroria.R;
import com.calroria.model.UserInfo;
import com.calroria.ui.widget.EaseTitleBar;
import com.calroria.util.ContactStore;
import com.calroria.util.UserInfoLoader;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks friends. "usernameList" (a JSON array) names users already chosen: with
 * "deleteSelection" they are left out of the list, otherwise they start ticked. "确定" returns
 * RESULT_OK with the ticked usernames as the JSON array "retArray".
 */
public class IMPickPersonActivity extends IMBaseActivity {
    private ListView listView;
    /**
     * The real ids, in list order; they are never changed after onCreate, so the result always
     * returns ids and never nicknames.
     */
    private final List<String> usernames = new ArrayList<String>();
    /**
     * The labels, kept at the same indexes as usernames. They start as usernames and are replaced
     * by nicknames one at a time.
     */
    private final List<String> names = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_im_pick_person);
        listView = (ListView) findViewById(R.id.listview);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        final List<String> given = new ArrayList<String>();
        try {
            // A parse failure is only logged; given keeps any entries read before the error, and
            // an empty list means nothing is removed or ticked.
            JSONArray array = new JSONArray(getIntent().getStringExtra("usernameList"));
            for (int i = 0; i < array.length(); i++) {
                given.add(array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final boolean deleteSelection = getIntent().getBooleanExtra("deleteSelection", false);
        for (String friend : ContactStore.getInstance().getContactNames(this)) {
            // Example: given ["a"] and friends [a, b]. With deleteSelection the list is [b];
            // without it the list is [a, b] and a is ticked.
            if (!deleteSelection || !given.contains(friend)) {
                usernames.add(friend);
                names.add(friend);
            }
        }
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_multiple_choice, names);
        listView.setAdapter(adapter);
        for (int i = 0; i < usernames.size(); i++) {
            // Runs after the adapter is set. With deleteSelection nothing ends up ticked, because
            // every given user was filtered out.
            listView.setItemChecked(i, given.contains(usernames.get(i)));
        }
        // Passes a copy of usernames. The callback's index refers to that list, which matches
        // names position for position.
        UserInfoLoader.getInstance().fetchUserInfos(this, new ArrayList<String>(usernames), new UserInfoLoader.UserInfoCallback() {
            @Override
            public void onUserInfo(int index, UserInfo userInfo) {
                if (userInfo != null && userInfo.nickname != null) {
                    // A null result or a null nickname keeps the username as the label.
                    names.set(index, userInfo.nickname);
                    adapter.notifyDataSetChanged();
                }
            }
        });

        ((EaseTitleBar) findViewById(R.id.easeTitleBar)).setRightLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONArray picked = new JSONArray();
                SparseBooleanArray checked = listView.getCheckedItemPositions();
                for (int i = 0; i < usernames.size(); i++) {
                    // SparseBooleanArray.get returns false for positions that were never recorded,
                    // so unticked rows are skipped.
                    if (checked.get(i)) {
                        picked.put(usernames.get(i));
                    }
                }
                // The result is JSON text and must be parsed by the caller; an empty selection
                // gives "[]".
                setResult(RESULT_OK, new Intent().putExtra("retArray", picked.toString()));
                finish();
            }
        });
    }
}
