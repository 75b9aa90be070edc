/*
 * A vertical container that holds a two-tab header above a plain expandable chat list and a
 * contact list, and shows one list at a time. init builds all the children, hides the header's
 * back area, and wires tab 0 to the chat list and tab 1 to the contact list. The contact list is
 * also resumed each time it is shown. chatList and titleTabBar are public fields, and this class
 * sets no adapter on chatList.
 */
package com.calroria.ui.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.calroria.R;

public class TabChatView extends LinearLayout {
    public IMTitleTabBar titleTabBar;
    public ExpandableListView chatList;
    private IMContactExpandableListView contactList;

    public TabChatView(Context context) {
        super(context);
    }

    public TabChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("NewApi")
    public TabChatView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * Resumes only the contact list, and needs init to have run first.
     */
    public void refresh(){
    	contactList.onResume();
    }

    public void init(final Activity activity) {
        setOrientation(VERTICAL);

        titleTabBar = new IMTitleTabBar(getContext());
        titleTabBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        this.addView(titleTabBar);
        // INVISIBLE keeps the back area's space in the layout, so the tabs stay where they would
        // be if it were shown.
        titleTabBar.findViewById(R.id.left_layout).setVisibility(View.INVISIBLE);
        titleTabBar.setListener(new IMTitleTabBar.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int selectedIndex) {
                if (selectedIndex == 0) {
                    chatList.setVisibility(VISIBLE);
                    contactList.setVisibility(GONE);
                } else {
                    chatList.setVisibility(GONE);
                    contactList.setVisibility(VISIBLE);
                    // Resuming here means the contacts are reloaded each time their tab is opened,
                    // not only when refresh is called.
                    contactList.onResume();
                }
            }
        });

        chatList = new ExpandableListView(activity);
        chatList.setGroupIndicator(null);
        chatList.setDividerHeight(0);
        chatList.setBackgroundColor(0xFFF4FAF6);
        chatList.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.addView(chatList);

        // 分组点击不折叠
        chatList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });

        contactList = new IMContactExpandableListView(activity);
        contactList.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        contactList.setVisibility(GONE);
        this.addView(contactList);
        contactList.init(activity);
        contactList.setVisibility(GONE);
    }
}
