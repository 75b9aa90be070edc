/*
 * Web screen whose content area is replaced by a native TabChatView, with the hybrid bridge told
 * to hand chat list JSON to this activity. onResult builds a ChatListAdapter from that array,
 * sends item taps and menu choices back to the page as nativeCore scripts, and expands every
 * group. onResume refreshes the chat view and calls cancelAll on the UiContextProvider manager.
 */
package com.briveno.wukongzhujiao;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solvelio.Activity.WebNormalActivity;
import com.calroria.ui.UiContextProvider;
import com.calroria.ui.widget.TabChatView;
import com.logutil.AppLogger;

import org.json.JSONArray;

public class ChatListActivity extends WebNormalActivity implements JsonArrayCallback {
	Context context;
	TabChatView tabChatView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = this;
		LinearLayout pullContent = (LinearLayout) findViewById(R.id.lyContent);
		// Whatever the base layout placed in lyContent is cleared first so the chat view fills the
		// area alone.
		pullContent.removeAllViews();
		tabChatView = new TabChatView(context);
		tabChatView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		pullContent.addView(tabChatView);
		tabChatView.init(this);
		tabChatView.titleTabBar.findViewById(R.id.left_layout).setVisibility(View.VISIBLE);
		
		
		// hybridCore is set up by super.onCreate; only a HYBJsObjCModelBoss bridge can be pointed
		// at onResult here, otherwise a long toast reports the mismatch.
		if (hybridCore instanceof HYBJsObjCModelBoss) {
			HYBJsObjCModelBoss boss = (HYBJsObjCModelBoss) hybridCore;
			boss.onChatListSettingListener = this;
		} else {
			Toast.makeText(context, "出错啦，model 不是 HYBJsObjCModelBoss", Toast.LENGTH_LONG).show();
		}
		
		// group不可点击
		tabChatView.chatList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning true consumes the group click, so groups cannot be collapsed by
                // tapping and stay expanded as onResult leaves them.
                return true;
            }
        });
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (tabChatView != null) {
			tabChatView.refresh();
		}
		UiContextProvider.getInstance().getManager().cancelAll();
	}

	@Override
	public void onResult(JSONArray obj) {
		AppLogger.log("ChatListActivity", "ChatListActivity obj=" + obj.toString());
		tabChatView.chatList.setAdapter(new ChatListAdapter(context, obj, new ChatListAdapter.ChatItemListener() {
			
			@Override
			public void onItemClick(int parentPosition, int childPosition) {
				// Positions are concatenated as plain integers, e.g. group 1, child 3 runs
				// javascript:nativeCore.chatTabListClick(1,3).
				webView.loadUrl("javascript:nativeCore.chatTabListClick(" + parentPosition + "," + childPosition + ")");
			}

			@Override
			public void onMenuItemSelected(int parentPosition, int childPosition, int selection) {
				webView.loadUrl("javascript:nativeCore.chatTabListLongClick(" + parentPosition + "," + childPosition + "," + selection + ")");
			}
		}));
		// A new adapter starts with all groups collapsed, so the count read once here equals the
		// group count and each index from 0 to count-1 is expanded.
		int count = tabChatView.chatList.getCount();
        for (int i = 0; i < count; i++) {
        	tabChatView.chatList.expandGroup(i);
        }
	}
}
