/*
 * Tab main screen whose third fragment gets a native TabChatView laid over it once that fragment's
 * view is created. The fragment's bridge, when it is HYBJsObjCModelBoss, delivers chat JSON to
 * onResult. onResult fills the list with a ChatListAdapter whose taps and menu choices run
 * nativeCore scripts through the fragment, then expands every group. onResume refreshes the chat
 * view if it exists and calls cancelAll on the UiContextProvider manager.
 */
package com.briveno.wukongzhujiao;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solvelio.Activity.TabMainActivity;
import com.solvelio.CusWidget.TabFragment;
import com.calroria.ui.UiContextProvider;
import com.calroria.ui.widget.TabChatView;

import org.json.JSONArray;

public class ChatTabMainActivity extends TabMainActivity implements JsonArrayCallback {

	private Context context;
	private TabFragment tabFragment;
	private TabChatView tabChatView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		// fragments comes from the base class; with fewer than three tabs no listener is set and
		// tabChatView stays null, which onResume checks for.
		if (fragments.size() >= 3) {
			tabFragment = fragments.get(2);
			tabFragment.setViewListener(new TabFragment.OnViewCreatedListener() {
				@Override
				public void onViewCreated(View view) {
					// The fragment's action bar and web frame are hidden, not removed, and the
					// chat view is appended to the same LinearLayout after them.
					view.findViewById(R.id.actionbar).setVisibility(View.GONE);
					view.findViewById(R.id.hyWebFrame).setVisibility(View.GONE);

					// 覆盖fragment界面
					tabChatView = new TabChatView(context);
					tabChatView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
					((LinearLayout) view).addView(tabChatView);
					tabChatView.init(ChatTabMainActivity.this);

					if (tabFragment.jsBridge instanceof HYBJsObjCModelBoss) {
						HYBJsObjCModelBoss boss = (HYBJsObjCModelBoss) tabFragment.jsBridge;
						boss.onChatListSettingListener = ChatTabMainActivity.this;
					} else {
						Toast.makeText(context, "出错啦，fragment.model 不是 HYBJsObjCModelSport", Toast.LENGTH_LONG)
								.show();
					}
					// group不可点击
					tabChatView.chatList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

						@Override
						public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
							return true;
						}
					});
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// tabChatView is created only inside onViewCreated, so it can still be null if onResume
		// runs before the fragment's view exists.
		if (tabChatView != null) {
			tabChatView.refresh();
		}
		UiContextProvider.getInstance().getManager().cancelAll();
	}

	@Override
	public void onResult(JSONArray obj) {
		tabChatView.chatList.setAdapter(new ChatListAdapter(context, obj, new ChatListAdapter.ChatItemListener() {

			@Override
			public void onItemClick(int parentPosition, int childPosition) {
				tabFragment.executeScript("javascript:nativeCore.chatTabListClick(" + parentPosition + "," + childPosition + ")");
			}

			@Override
			public void onMenuItemSelected(int parentPosition, int childPosition, int selection) {
				// The script goes through the fragment rather than a web view of this activity,
				// e.g. group 0, child 2, selection 1 runs nativeCore.chatTabListLongClick(0,2,1).
				tabFragment.executeScript("javascript:nativeCore.chatTabListLongClick(" + parentPosition + "," + childPosition + "," + selection + ")");
			}
		}));
		// The adapter is new, so every group starts collapsed and this count equals the number of
		// groups to expand.
		int count = tabChatView.chatList.getCount();
		for (int i = 0; i < count; i++) {
			tabChatView.chatList.expandGroup(i);
		}
	}
}
