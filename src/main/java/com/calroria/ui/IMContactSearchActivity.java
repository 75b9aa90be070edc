/*
 * Runs a search screen that preloads a list and then searches by keyword. In chat mode, onCreate
 * resolves the friend ids it was given into resultItems through UserInfoLoader. After that,
 * loadPhoneContacts searches by the device's phone numbers and appends any matches. In group mode,
 * the joined groups' ids are resolved the same way. A group search keeps local items whose
 * nickname contains the keyword, then resolves the server hits that are left. UserResults writes
 * to resultItems on the UI thread, and pageToken plus searchText carry paging state from a search
 * to the more footer.
 */
package com.calroria.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calroria.R;
import com.calroria.chat.ImManagerHolder;
import com.calroria.model.ContactItem;
import com.calroria.model.GroupInfo;
import com.calroria.model.IMGroupInfo;
import com.calroria.model.UserInfo;
import com.calroria.ui.widget.IMSearchBar;
import com.calroria.ui.widget.adapter.GroupJoinAdapter;
import com.calroria.ui.widget.adapter.UserSearchAdapter;
import com.calroria.util.KeyboardUtil;
import com.calroria.util.SearchHelper;
import com.calroria.util.UserInfoLoader;
import com.logutil.PermissionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Search screen with two modes picked by the "SEARCH_TYPE" extra. "TYPE_CHAT" lists friends and
 * phone contacts through userAdapter, with a "more" footer. Any other value lists groups through
 * groupAdapter, with a new-group header. The intent must carry extras and a SEARCH_TYPE string,
 * because both are dereferenced directly here and in the click listeners.
 */
public class IMContactSearchActivity extends IMBaseActivity {
    int pageIndex = 0;
    /**
     * Token for the next page of user results. Null means there is no further page: the more
     * footer is hidden, and a click on it only hides it.
     */
    String pageToken;
    IMSearchBar searchBar;
    TextView emptyView;
    View moreView;
    View headerView;
    ListView listView;
    SwipeRefreshLayout refreshLayout;
    /**
     * Backing list filled by the initial loads and by UserResults. onCreate hands it to whichever
     * adapter the mode creates.
     */
    List<ContactItem> resultItems = new ArrayList<>();

    GroupJoinAdapter groupAdapter;
    UserSearchAdapter userAdapter;

    private Context context;

    /**
     * Friend ids from the FRIENDS_DATA extra. In chat mode they are preloaded as the first items
     * and used to flag found users as friends.
     */
    ArrayList<String> friends;
    /**
     * Joined groups read once in onCreate; their ids are resolved as the group-mode preload.
     */
    List<GroupInfo> groups;
    /**
     * Trimmed keyword of the last accepted search. The more footer reuses it, so later pages match
     * the same query even if the bar text has changed.
     */
    private String searchText;
    String hint;

    /**
     * Shows a page of found users. A new keyword (replace) starts the list again; the "more" footer
     * shows while there is a next page.
     */
    private class UserResults extends UiContextProvider.ResultCallback {
        /**
         * True for a fresh keyword search, which clears earlier items. False for a further page or
         * the phone-contact search, which append.
         */
        private final boolean replace;

        UserResults(boolean replace) {
            this.replace = replace;
        }

        @Override
        public void onResult(final List<UserInfo> users, final String nextPageToken) {
            // loadPhoneContacts calls search from a worker thread, so list and view changes are
            // posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (replace) {
                        resultItems.clear();
                    }
                    // A user is flagged as a friend only when its id is in friends; with no
                    // FRIENDS_DATA extra, every found user gets false.
                    for (UserInfo user : users) {
                        resultItems.add(new ContactItem(user.id, user.nickname, user.avatarUrl,
                                friends != null && friends.contains(user.id)));
                    }
                    pageToken = nextPageToken;
                    // The footer follows the token of the newest page, so it disappears once the
                    // last page has arrived.
                    moreView.setVisibility(nextPageToken == null ? View.GONE : View.VISIBLE);
                    emptyView.setVisibility(resultItems.isEmpty() ? View.VISIBLE : View.GONE);
                    userAdapter.notifyDataSetChanged();
                    refreshLayout.setRefreshing(false);
                }
            });
        }
    }

    private View.OnClickListener moreClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A null token means the last page already arrived, so the click just hides the stale
            // footer.
            if (pageToken == null) {
                moreView.setVisibility(View.GONE);
            } else {
                refreshLayout.setRefreshing(true);
                String type = getIntent().getExtras().getString("SEARCH_TYPE");
                // Only chat mode pages. It passes UserResults(false) so the page is appended, and
                // 1 as the last argument where a fresh search passes 0.
                if (type.equals("TYPE_CHAT"))
                    SearchHelper.search(searchText, pageToken, new UserResults(false), 1);
            }
        };

    };

    private View.OnClickListener searchClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Trimming makes a whitespace-only keyword count as empty, which shows an alert and
            // stops here.
            searchText = searchBar.getKeyword().trim();
            if (TextUtils.isEmpty(searchText)) {
                new AlertDialog.Builder(context)
                        .setMessage("请输入关键字！")
                        .setPositiveButton("知道了", null).create().show();
                return;
            }
            emptyView.setVisibility(View.GONE);

            refreshLayout.setRefreshing(true);
            String type = getIntent().getExtras().getString("SEARCH_TYPE");
            if (type.equals("TYPE_CHAT")) {
                // Clearing the token asks for the first page, and UserResults(true) drops the
                // previous results.
                pageToken = null;
                SearchHelper.search(searchText, pageToken, new UserResults(true), 0);
            } else {
                SearchHelper.search(searchText, new UiContextProvider.SearchResultCallback() {
                    @Override
                    public void onResult(final Map<String, IMGroupInfo> result) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final List<ContactItem> data = new ArrayList<ContactItem>();
                                // The local items are the groups resolved in onCreate. Each one
                                // whose nickname contains the keyword, ignoring case, is kept, and
                                // its username key is removed from the server result so it is not
                                // added twice. Example: keyword "Run" keeps a local "running
                                // club".
                                for (ContactItem contactItem : resultItems) {
                                    if (contactItem.nickName.toLowerCase()
                                            .contains(searchText.toLowerCase())) {
                                        data.add(contactItem);// 将本地模糊搜索到的加入data
                                        result.remove(contactItem.username);
                                    }
                                }

                                // Collects the ids of server hits that matched no local item; they
                                // still need user info before they can be shown.
                                final List<String> userIds = new ArrayList<String>();

                                for (IMGroupInfo imGroup : result.values()) {
                                    userIds.add(imGroup.getId());
                                }

                                // With nothing left to resolve, the local matches are shown at
                                // once. Otherwise the display waits for the loader's callback at
                                // the last index.
                                if(result.size()==0){
                                    groupAdapter.setGroups(data);
                                    groupAdapter.notifyDataSetChanged();

                                    KeyboardUtil.hideKeyboard(context);
                                    refreshLayout.setRefreshing(false);
                                }else {
                                    UserInfoLoader.getInstance().fetchUserInfos(getHostActivity(),
                                            userIds, new UserInfoLoader.UserInfoCallback() {
                                                @Override
                                                public void onUserInfo(int index, UserInfo userInfo) {
                                                    // Ids whose info comes back null are skipped, but
                                                    // the index check below still runs for them.
                                                    if (userInfo != null)
                                                        data.add(new ContactItem(userInfo.id, userInfo.nickname, userInfo.avatarUrl, false));

                                                    // The list is shown when the callback for index
                                                    // userIds.size()-1 arrives; with three remaining
                                                    // ids, the call with index 2 triggers it.
                                                    if (index == userIds.size() - 1) {
                                                        groupAdapter.setGroups(data);
                                                        groupAdapter.notifyDataSetChanged();

                                                        KeyboardUtil.hideKeyboard(context);
                                                        refreshLayout.setRefreshing(false);
                                                    }
                                                }
                                            });
                                }

                            }
                        });

                    }
                });
            }
        };

    };

    private View.OnClickListener newGroupClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Opens the new-group screen and finishes this one, so going back skips the search
            // screen.
            Intent intent = new Intent(context, IMNewGroupActivity.class);
            startActivity(intent);
            finish();
        };

    };

    /**
     * Builds the list for the mode and starts the preload. The spinner turned on here stays until
     * that preload reports its last item.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_im_contact_search);

        context = this;

        searchBar = (IMSearchBar) findViewById(R.id.imSearchBar);

        emptyView = (TextView) findViewById(R.id.tvNoData);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeResources(R.color.holo_blue_bright, R.color.holo_green_light,
                R.color.holo_orange_light, R.color.holo_red_light);
        // Pulling to refresh only stops the spinner; the list changes only through the initial
        // loads, the search bar and the more footer.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(false);
            }
        });

        listView = (ListView) findViewById(R.id.listview);
        // Hides the keyboard on any list touch. Returning false lets the list still handle the
        // scroll or tap.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                KeyboardUtil.hideKeyboard(context);
                return false;
            }
        });

        // Hint text shown in the empty search bar, taken from the KEY_WORD_HINT extra.
        hint=this.getIntent().getExtras().getString("KEY_WORD_HINT");
        searchBar.setHint(hint);

        refreshLayout.setRefreshing(true);

        String type = this.getIntent().getExtras().getString("SEARCH_TYPE");

        if (type.equals("TYPE_CHAT")) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View bottomView = layoutInflater.inflate(R.layout.list_bottom_more, null);
            moreView = bottomView.findViewById(R.id.tvMore);
            // Stays hidden until a user search reports a next-page token.
            moreView.setVisibility(View.GONE);
            moreView.setOnClickListener(moreClickListener);
            listView.addFooterView(bottomView);

            friends = getIntent().getStringArrayListExtra("FRIENDS_DATA");
            userAdapter = new UserSearchAdapter(getHostActivity());
            listView.setAdapter(userAdapter);
            userAdapter.setUsers(resultItems);

            // With no friends, the spinner stops and phone contacts load straight away. Otherwise
            // that waits for the friends' last callback.
            if (friends == null || friends.size() == 0) {
                refreshLayout.setRefreshing(false);
                userAdapter.notifyDataSetChanged();

                loadPhoneContacts();
            } else {
                UserInfoLoader.getInstance().fetchUserInfos(getHostActivity(), friends,
                        new UserInfoLoader.UserInfoCallback() {
                            @Override
                            public void onUserInfo(int index, UserInfo userInfo) {
                                // Friends whose info comes back null are skipped, yet their
                                // callback still counts toward reaching the last index.
                                if (userInfo != null)
                                    resultItems.add(new ContactItem(userInfo.id, userInfo.nickname, userInfo.avatarUrl, true));

                                // Phone contacts start loading only after the last friend's
                                // callback, so the matches from phone numbers come after the
                                // friends.
                                if (index == friends.size() - 1) {
                                    refreshLayout.setRefreshing(false);
                                    userAdapter.notifyDataSetChanged();

                                    loadPhoneContacts();
                                }
                            }
                        });
            }

        } else {
            // A header row that opens the new-group screen sits above the group list.
            headerView = LayoutInflater.from(context).inflate(R.layout.list_header_new_group, null);
            listView.addHeaderView(headerView);
            headerView.setOnClickListener(newGroupClickListener);

            // One id is added per group, so groups.size() below equals userIds.size() when the
            // last index is checked.
            groups = ImManagerHolder.getInstance().getGroups();
            List<String> userIds = new ArrayList<String>();
            for (GroupInfo groupInfo : groups)
                userIds.add(groupInfo.getGroupId());

            groupAdapter = new GroupJoinAdapter(getHostActivity());
            listView.setAdapter(groupAdapter);
            groupAdapter.setGroups(resultItems);

            UserInfoLoader.getInstance().fetchUserInfos(getHostActivity(), userIds,
                    new UserInfoLoader.UserInfoCallback() {
                        @Override
                        public void onUserInfo(int index, UserInfo userInfo) {
                            if (userInfo != null)
                                resultItems.add(new ContactItem(userInfo.id, userInfo.nickname, userInfo.avatarUrl, true));

                            if (index == groups.size() - 1) {
                                refreshLayout.setRefreshing(false);
                                groupAdapter.notifyDataSetChanged();
                            }
                        }
                    });

        }

        // Searching starts only from a click on the search bar.
        searchBar.setOnClickListener(searchClickListener);

    }

    /**
     * Reads every device contact's phone numbers, removes dashes and spaces, and joins them with
     * commas. The whole list goes out as one search whose results are appended by
     * UserResults(false). It runs on a new thread, only after READ_CONTACTS is granted, and any
     * exception is printed and dropped.
     */
    private void loadPhoneContacts(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String[] permissions = new String[] { Manifest.permission.READ_CONTACTS};
                PermissionManager.getInstance().requestPermissions((Activity) context, permissions, new PermissionManager.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        try {
                            ContentResolver cr = getContentResolver();
                            Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI,
                                    null, null, null,null);

                            // Maps each cleaned number to its contact's name; a number shared by
                            // two contacts keeps the name read later.
                            Map<String,String> names = new HashMap<String,String>();
                            String nums="";

                            while (cursor.moveToNext()) {
                                String name = cursor.getString(cursor.getColumnIndex(
                                        ContactsContract.Contacts.DISPLAY_NAME));
                                String contactId = cursor.getString(cursor.getColumnIndex(
                                        ContactsContract.Contacts._ID));

                                // Phone rows for the current contact, selected by matching
                                // CONTACT_ID.
                                Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                        null,
                                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactId,
                                        null,
                                        null);

                                // collect all phone numbers as one comma-separated list
                                while (phones.moveToNext()) {
                                    String num = phones.getString(phones.getColumnIndex(
                                            ContactsContract.CommonDataKinds.Phone.NUMBER)).replace("-","").replace(" ","");
                                    names.put(num,name);
                                    // Each number is prefixed with the list so far, so after "111"
                                    // and then "222", nums is "111,222".
                                    if(nums.length()>0)
                                        num=nums+","+num;
                                    nums=num;
                                }
                                // Each per-contact cursor is closed before the next contact is
                                // read.
                                phones.close();
                            }
                            cursor.close();

                            // Without any numbers no search is sent, so a device without contacts
                            // adds nothing.
                            if(nums.length()>0){
                                SearchHelper.search(nums, null, new UserResults(false), 0);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            }
        }).start();
    }

}
