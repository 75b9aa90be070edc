/*
 * Reuses UserSearchAdapter's rows for groups from a search, only changing the joined label and
 * where a tap leads.
 */
package com.calroria.ui.widget.adapter;

import android.app.Activity;
import android.content.Intent;

import com.calroria.model.ContactItem;
import com.calroria.ui.IMGroupInfoActivity;
import com.calroria.ui.IMJoinGroupActivity;

import java.util.List;

/** Groups found by a search; a tap opens a joined group's info, or the join screen of another. */
public class GroupJoinAdapter extends UserSearchAdapter {

    public GroupJoinAdapter(Activity activity) {
        super(activity);
    }

    public void setGroups(List<ContactItem> items) {
        setUsers(items);
    }

    @Override
    protected String stateJoined() {
        return "已加入";
    }

    @Override
    protected void open(ContactItem item) {
        // A joined group opens its info screen, any other the join screen; either way the item's
        // username carries the group id.
        Intent intent = new Intent(activity, item.isFriendOrJoined ? IMGroupInfoActivity.class : IMJoinGroupActivity.class);
        intent.putExtra("groupId", item.username);
        activity.startActivity(intent);
    }
}
