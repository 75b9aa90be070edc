/*
 * A vertical container that stacks a two-tab title bar above a conversation list and a contact
 * list, and shows one list at a time as tabs are picked. init builds and adds all three children,
 * and it must run before refresh or onDestroy, which pass lifecycle calls on to the two lists. Tab
 * index 0 shows conversations and any other index shows contacts. The contact list starts hidden,
 * so the first tab's content is what appears first.
 */
package com.calroria.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class IMMainView extends LinearLayout {
    private IMTitleTabBar titleTabBar;
    private IMConversationListView conversationList;
    private IMContactExpandableListView contactList;

    public IMMainView(Context context) {
        super(context);
    }

    public IMMainView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IMMainView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * Resumes both lists, and relies on init having created them.
     */
    public void refresh(){
    	conversationList.onResume();
    	contactList.onResume();
    }

    public void init(final Activity activity) {
        setOrientation(VERTICAL);

        titleTabBar = new IMTitleTabBar(getContext());
        titleTabBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        this.addView(titleTabBar);
        // The listener is registered before the lists exist. This works because it reads the list
        // fields only when a tab is clicked, which happens after init has finished.
        titleTabBar.setListener(new IMTitleTabBar.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int selectedIndex) {
                if (selectedIndex == 0) {
                	conversationList.setVisibility(VISIBLE);
                	contactList.setVisibility(GONE);
                } else {
                	conversationList.setVisibility(GONE);
                	contactList.setVisibility(VISIBLE);
                }
            }
        });

        conversationList = new IMConversationListView(getContext());
        conversationList.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        conversationList.setBackgroundColor(0xFFFFFFFF);
        
        this.addView(conversationList);
        conversationList.init(activity);

        contactList = new IMContactExpandableListView(activity);
        contactList.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        contactList.setVisibility(GONE);
        this.addView(contactList);
        contactList.init(activity);
    }

	public void onDestroy(){
		conversationList.onDestroy();
		contactList.onDestroy();
	}
}
