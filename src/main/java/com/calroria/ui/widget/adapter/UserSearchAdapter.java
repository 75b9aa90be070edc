/*
 * Flat list adapter for search results. Each ContactItem is shown in the conversation item layout
 * with its avatar, nickname and, when isFriendOrJoined is set, the label from stateJoined; a tap
 * calls open. GroupJoinAdapter overrides both hooks to reuse the same rows for groups.
 */
package com.calroria.ui.widget.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calroria.R;
import com.calroria.model.ContactItem;
import com.calroria.ui.IMUserDetailActivity;

import net.tsz.afinal.FinalBitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Users found by a search; a tap opens the user's detail screen, with the actions for a friend or
 * for a stranger.
 */
public class UserSearchAdapter extends BaseAdapter {
    protected Activity activity;
    private FinalBitmap bitmapLoader;
    /**
     * Starts empty so getCount is 0 before setUsers.
     */
    private List<ContactItem> items = new ArrayList<ContactItem>();

    public UserSearchAdapter(Activity activity) {
        this.activity = activity;
        this.bitmapLoader = FinalBitmap.create(activity);
    }

    public void setUsers(List<ContactItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ContactItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.list_item_conversation, parent, false);
            // Only the time is hidden; tvContent carries the joined label.
            view.findViewById(R.id.tvTime).setVisibility(View.GONE);
        }
        final ContactItem item = getItem(position);
        ImageView avatar = (ImageView) view.findViewById(R.id.cicImageview);
        // Default first so a recycled row does not keep the previous result's avatar; a null
        // avatar leaves it.
        avatar.setImageResource(R.drawable.ease_default_avatar);
        if (item.avatar != null) {
            bitmapLoader.display(avatar, item.avatar);
        }
        ((TextView) view.findViewById(R.id.tvName)).setText(item.nickName);
        ((TextView) view.findViewById(R.id.tvContent)).setText(item.isFriendOrJoined ? stateJoined() : "");
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // item is captured per bind, so the tap opens the row's current item.
                open(item);
            }
        });
        return view;
    }

    /**
     * Label shown for an item whose isFriendOrJoined is true.
     */
    protected String stateJoined() {
        return "好友";
    }

    protected void open(ContactItem item) {
        Intent intent = new Intent(activity, IMUserDetailActivity.class);
        intent.putExtra("username", item.username);
        // The detail screen's actions follow isFriendOrJoined: a friend can be messaged, removed
        // or blacklisted, a stranger can only be added.
        intent.putExtra("canSendMsg", item.isFriendOrJoined);
        intent.putExtra("canAddFriend", !item.isFriendOrJoined);
        intent.putExtra("canRemove", item.isFriendOrJoined);
        intent.putExtra("canBlacklist", item.isFriendOrJoined);
        activity.startActivity(intent);
    }
}
