/*
 * Backs an expandable list with a JSON array of arrays: each outer element is a group and each
 * inner JSON object is one chat row. Group views are blank grey spacers, while child views show an
 * icon, a name, the content with emoji spans, a time and an unread badge, hiding fields that are
 * empty. Taps and long-press menu choices go to the ChatItemListener from the constructor,
 * identified by group and child position. The adapter keeps the array passed in and reads it on
 * every call, so later edits to that array appear on the next refresh.
 */
package com.briveno.wukongzhujiao;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.solvelio.CusWidget.CircleImageView;
import com.solvelio.CusWidget.SingleChoiceDialog;
import com.calroria.util.EmojiconSpanUtil;
import com.logutil.DensityUtil;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatListAdapter extends BaseExpandableListAdapter {

	public interface ChatItemListener {
		void onItemClick(int grpPos, int childPos);
		
		void onMenuItemSelected(int grpPos, int childPos, int menuPos);
	}
	
	private Context context;
	/**
	 * Outer array indexes groups; each inner array holds chat objects read through the keys icon,
	 * name, content, time, unread and menu.
	 */
	private JSONArray chatGroups;
	private ChatItemListener itemListener;
	/**
	 * Created once per adapter and reused for every row's icon.
	 */
	private FinalBitmap imageLoader;

	public ChatListAdapter(Context context, JSONArray chatGroups, ChatItemListener itemListener) {
		super();
		this.context = context;
		this.chatGroups = chatGroups;
		this.itemListener = itemListener;
		this.imageLoader = FinalBitmap.create(context);
	}

	/**
	 * Returns null instead of throwing when the position is out of range or the element is not an
	 * array.
	 */
	public JSONArray getGroupItems(int groupPosition) {
		try {
			return this.chatGroups.getJSONArray(groupPosition);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public JSONObject getChatItem(int grpPos, int childPos) {
		try {
			JSONArray chatGrp = this.chatGroups.getJSONArray(grpPos);
			return chatGrp.getJSONObject(childPos);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getChatItem(groupPosition, childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are all 0 and hasStableIds is false, so the list relies on positions only.
		return 0;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		View itemView = convertView;
		// A recycled row keeps its old views, so every field below is set again, including its
		// visibility, to clear stale data.
		if (itemView == null) {
			itemView = LayoutInflater.from(context).inflate(
					R.layout.list_child_chat, null);
		}

		CircleImageView iconImage = (CircleImageView) itemView
				.findViewById(R.id.cicImageview);
		TextView nameText = (TextView) itemView.findViewById(R.id.tvName);
		TextView timeText = (TextView) itemView.findViewById(R.id.tvTime);
		TextView contentText = (TextView) itemView.findViewById(R.id.tvContent);
		TextView unreadText = (TextView) itemView.findViewById(R.id.tvUnread);
		
		final JSONObject chat = getChatItem(groupPosition, childPosition);
		String iconUrl = chat.optString("icon", "");
		String nameString = chat.optString("name", "");
		String contentString = chat.optString("content", "");
		String timeString = chat.optString("time", "");
		int unreadCnt = chat.optInt("unread", 0);
		
		// An empty icon string is still passed on, so the loader decides what a recycled image
		// shows.
		this.imageLoader.display(iconImage, iconUrl);
		
		if ( TextUtils.isEmpty(nameString)) {
			nameText.setVisibility(View.GONE);
		}
		else {
			nameText.setVisibility(View.VISIBLE);
			nameText.setText(nameString);
		}
		
		if (TextUtils.isEmpty(contentString)) {
			contentText.setVisibility(View.GONE);
		}
		else {
			contentText.setVisibility(View.VISIBLE);
			contentText.setText(EmojiconSpanUtil.createEmojiSpannable(context, contentString),
					TextView.BufferType.SPANNABLE);
		}

		
		
		if (TextUtils.isEmpty(timeString)) {
			timeText.setVisibility(View.GONE);
		}
		else {
			timeText.setVisibility(View.VISIBLE);
			timeText.setText(timeString);
		}
		
		
		// A missing or non-positive unread value hides the badge.
		if (unreadCnt <= 0) {
			unreadText.setVisibility(View.GONE);
		}
		else {
			unreadText.setVisibility(View.VISIBLE);
			// Counts above 100 are capped, so 150 shows "100+", 100 shows "100" and 7 shows "7".
			unreadText.setText(unreadCnt > 100 ? "100+" : ("" + unreadCnt));
		}
		
		//support menu
		
		itemView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				JSONArray menuArray = chat.optJSONArray("menu");
				// Rows without a "menu" array, or with an empty one, open no dialog but still
				// consume the long press.
				if (menuArray != null && menuArray.length() > 0) {
					SingleChoiceDialog.showChoiceDialog(context, menuArray.toString(), new SingleChoiceDialog.OnChoiceListener() {
						@Override
						public void onItemChosen(int which) {
							itemListener.onMenuItemSelected(groupPosition, childPosition, which);
						}
					}, "请选择", -1);
				}
				// Returning true consumes the long press, so the click listener below does not
				// also fire.
				return true;
			}
		});
		
		itemView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				itemListener.onItemClick(groupPosition, childPosition);
			}
		});

		return itemView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A bad group index yields 0 children instead of throwing.
		try {
			JSONArray array = chatGroups.getJSONArray(groupPosition);
			return array.length();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return getGroupItems(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this.chatGroups.length();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			convertView = new View(context);
			convertView.setBackgroundColor(0xffebeced);
		}
		
		// The first group gets zero height, so the spacing only appears between groups: with three
		// groups there are two 20 dp bars.
		if (groupPosition == 0) {
			convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
		}
		else {
			convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int)DensityUtil.dpToPx(20.0f)));
		}
		
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Rows are not selectable through the list; taps reach the click listener set on each row
		// view instead.
		return false;
	}

}
