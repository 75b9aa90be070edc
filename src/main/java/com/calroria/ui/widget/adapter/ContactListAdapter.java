/*
 * Turns a friend list into letter sections: FriendGroup.groupByLetter splits the friends, each
 * section takes its letter as the visible header, and every friend becomes a contact whose action
 * opens IMUserDetailActivity.
 */
package com.calroria.ui.widget.adapter;

import android.app.Activity;
import android.content.Intent;

import com.calroria.callback.ActionListener;
import com.calroria.model.UserInfo;
import com.calroria.ui.IMUserDetailActivity;
import com.calroria.util.Contact;
import com.calroria.util.ContactGroup;
import com.calroria.util.FriendGroup;

import java.util.ArrayList;
import java.util.List;

/** Friends by first letter; a tap opens the friend's detail screen. */
public class ContactListAdapter extends FriendListAdapter {

    public ContactListAdapter(Activity activity) {
        super(activity);
    }

    public void setFriends(List<UserInfo> friends) {
        List<ContactGroup> groups = new ArrayList<ContactGroup>();
        for (FriendGroup friendGroup : FriendGroup.groupByLetter(friends)) {
            ContactGroup group = new ContactGroup();
            // A non-null letter makes FriendListAdapter show the header.
            group.title = friendGroup.letter;
            for (final UserInfo friend : friendGroup.members) {
                Contact contact = new Contact(friend.avatarUrl, friend.nickname, friend);
                // friend is captured per contact, so each tap opens the user that contact was
                // built for.
                contact.action = new ActionListener() {
                    @Override
                    public void onAction() {
                        Intent intent = new Intent(activity, IMUserDetailActivity.class);
                        // The flags are fixed because every entry here is already a friend:
                        // messaging, removing and blacklisting are offered, adding is not, unlike
                        // UserSearchAdapter which derives them from isFriendOrJoined.
                        intent.putExtra("username", friend.id);
                        intent.putExtra("canSendMsg", true);
                        intent.putExtra("canAddFriend", false);
                        intent.putExtra("canRemove", true);
                        intent.putExtra("canBlacklist", true);
                        activity.startActivity(intent);
                    }
                };
                group.contacts.add(contact);
            }
            groups.add(group);
        }
        setGroups(groups);
    }
}
