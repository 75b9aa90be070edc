/*
 * Adapter over the blacklist, built on FriendListAdapter with a single untitled section. setUsers
 * turns each user into a contact whose action shows a confirmation dialog; confirming calls
 * removeFromBlacklist, which rebuilds the list through setUsers without that user.
 */
package com.calroria.ui.widget.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.calroria.callback.ActionListener;
import com.calroria.chat.ImManagerHolder;
import com.calroria.model.UserInfo;
import com.calroria.util.Contact;
import com.calroria.util.ContactGroup;

import java.util.ArrayList;
import java.util.List;

/** The blacklisted users in one section; a tap offers to take the user off the blacklist. */
public class BlacklistAdapter extends FriendListAdapter {
    /**
     * The list last given to setUsers; removal copies it rather than editing it.
     */
    private List<UserInfo> users;

    public BlacklistAdapter(Activity activity) {
        super(activity);
    }

    public void setUsers(List<UserInfo> users) {
        this.users = users;
        // The section has no title, so FriendListAdapter hides its header; an empty list gives one
        // empty section.
        ContactGroup group = new ContactGroup();
        for (final UserInfo user : users) {
            Contact contact = new Contact(user.avatarUrl, user.nickname, user);
            contact.action = new ActionListener() {
                @Override
                public void onAction() {
                    new AlertDialog.Builder(activity).setMessage("是否将" + user.nickname + "移出黑名单？")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("移出", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    removeFromBlacklist(user);
                                }
                            }).create().show();
                }
            };
            group.contacts.add(contact);
        }
        List<ContactGroup> list = new ArrayList<ContactGroup>();
        list.add(group);
        setGroups(list);
    }

    private void removeFromBlacklist(final UserInfo user) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The blacklist call runs on a new thread; the list is rebuilt on the UI thread
                // afterwards, since setUsers ends by notifying the view.
                ImManagerHolder.getInstance().removeFromBlackList(user.id);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Copying leaves the list held by the caller unchanged.
                        List<UserInfo> rest = new ArrayList<UserInfo>(users);
                        rest.remove(user);
                        setUsers(rest);
                    }
                });
            }
        }).start();
    }
}
