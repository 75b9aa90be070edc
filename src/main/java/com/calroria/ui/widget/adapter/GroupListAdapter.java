/*
 * Lists the groups the user belongs to as one untitled section of FriendListAdapter, each row
 * showing the group's avatar and name and opening IMGroupInfoActivity with the group's id when
 * tapped.
 */
package com.calroria.ui.widget.adapter;

import android.app.Activity;
import android.content.Intent;

import com.calroria.callback.ActionListener;
import com.calroria.model.GroupInfo;
import com.calroria.ui.IMGroupInfoActivity;
import com.calroria.util.Contact;
import com.calroria.util.ContactGroup;

import java.util.ArrayList;
import java.util.List;

/** The joined groups in one section; a tap opens the group's info screen. */
public class GroupListAdapter extends FriendListAdapter {

    public GroupListAdapter(Activity activity) {
        super(activity);
    }

    /** groups may be null, which shows an empty section. */
    public void setGroupChats(List<GroupInfo> groups) {
        ContactGroup group = new ContactGroup();
        if (groups != null) {
            for (final GroupInfo groupInfo : groups) {
                // The avatar is passed as the row icon, which FriendListAdapter loads or replaces
                // with the default when null; no user object is attached.
                Contact contact = new Contact(groupInfo.avatar, groupInfo.getGroupName(), null);
                contact.action = new ActionListener() {
                    @Override
                    public void onAction() {
                        Intent intent = new Intent(activity, IMGroupInfoActivity.class);
                        intent.putExtra("groupId", groupInfo.getGroupId());
                        activity.startActivity(intent);
                    }
                };
                group.contacts.add(contact);
            }
        }
        // A single untitled section, so FriendListAdapter hides the header and the rows read as a
        // flat list.
        List<ContactGroup> list = new ArrayList<ContactGroup>();
        list.add(group);
        setGroups(list);
    }
}
