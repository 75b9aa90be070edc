/*
 * Expandable-list adapter that the contact, group and blacklist adapters fill through setGroups.
 * Each ContactGroup is a section whose title becomes the header, and each Contact is a row with an
 * icon, a name, an unread count and an optional tap action. Rows reuse the conversation item
 * layout with its message and time fields hidden.
 */
package com.calroria.ui.widget.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calroria.R;
import com.calroria.util.Contact;
import com.calroria.util.ContactGroup;

import net.tsz.afinal.FinalBitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Titled sections of contacts. A row shows its icon (a drawable id or an avatar URL), its name and
 * its unread count; a tap runs the contact's action.
 */
public class FriendListAdapter extends BaseExpandableListAdapter {
    protected Activity activity;
    private FinalBitmap bitmapLoader;
    /**
     * Starts empty so the counts are 0 before the first setGroups.
     */
    private List<ContactGroup> groups = new ArrayList<ContactGroup>();

    public FriendListAdapter(Activity activity) {
        this.activity = activity;
        this.bitmapLoader = FinalBitmap.create(activity);
    }

    public void setGroups(List<ContactGroup> groups) {
        // The list is kept as given and the view refreshed; later changes to it need another
        // setGroups call.
        this.groups = groups;
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).contacts.size();
    }

    @Override
    public ContactGroup getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Contact getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).contacts.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, which is why hasStableIds reports false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.list_group_letter, parent, false);
        }
        String title = getGroup(groupPosition).title;
        ((TextView) view).setText(title);
        // A null title hides the header, which is how single-section subclasses show a flat list.
        view.setVisibility(title == null ? View.GONE : View.VISIBLE);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.list_item_conversation, parent, false);
            // Hidden only when inflating: a recycled view already has them hidden.
            view.findViewById(R.id.tvContent).setVisibility(View.GONE);
            view.findViewById(R.id.tvTime).setVisibility(View.GONE);
        }
        final Contact contact = getChild(groupPosition, childPosition);
        ImageView avatar = (ImageView) view.findViewById(R.id.cicImageview);
        // icon holds either a drawable id or something whose toString is an image URL; null leaves
        // the default avatar.
        if (contact.icon instanceof Integer) {
            avatar.setImageResource((Integer) contact.icon);
        } else {
            // The default is set before loading so a recycled row does not keep the previous
            // contact's image.
            avatar.setImageResource(R.drawable.ease_default_avatar);
            if (contact.icon != null) {
                bitmapLoader.display(avatar, contact.icon.toString());
            }
        }
        ((TextView) view.findViewById(R.id.tvName)).setText(contact.name);
        TextView unread = (TextView) view.findViewById(R.id.tvUnread);
        unread.setText(String.valueOf(contact.unreadCount));
        // INVISIBLE keeps the badge's space; for example a count of 3 shows "3", a count of 0
        // hides it.
        unread.setVisibility(contact.unreadCount > 0 ? View.VISIBLE : View.INVISIBLE);
        // Set on every bind so a recycled row runs the action of the contact it now shows; a null
        // action makes the tap do nothing.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contact.action != null) {
                    contact.action.onAction();
                }
            }
        });
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
