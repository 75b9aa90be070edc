/*
 * Adapts a JSONArray of labels into grid cells. The item at selectedIndex gets red text and the
 * selected background; all other items are grey. Every cell shares the same click listener and
 * carries its position as its tag, which is how the listener tells the cells apart.
 */
package com.briveno.wukongzhujiao.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.briveno.wukongzhujiao.R;

import org.json.JSONArray;

/**
 * Grid of choices for the search popup: the default choice is marked, and each item is tagged with
 * its Integer position and handed to the click listener.
 */
public class SelectGridAdapter extends BaseAdapter {
	private Context context;
	private JSONArray items;
	private int selectedIndex;
	private View.OnClickListener listener;

	public SelectGridAdapter(Context context, JSONArray items, int selectedIndex, View.OnClickListener listener) {
		this.context = context;
		this.items = items;
		this.selectedIndex = selectedIndex;
		this.listener = listener;
	}

	@Override
	public int getCount() {
		// A null array gives an empty grid instead of throwing.
		return items == null ? 0 : items.length();
	}

	@Override
	public Object getItem(int position) {
		return items.opt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is cast directly, so convertView must be a TextView inflated from
		// grid_item_select_dlg.
		TextView label = (TextView) (convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.grid_item_select_dlg, parent, false));
		// The tag is an Integer; the shared OnClickListener reads it to learn which cell was
		// tapped.
		label.setTag(position);
		label.setText(items.optString(position));
		// selectedIndex is fixed when the adapter is built. A value outside 0 to count-1 leaves
		// every cell unselected.
		if (selectedIndex == position) {
			label.setTextColor(0xffff0000);
			label.setBackgroundResource(R.drawable.only_check_item_sel_selector);
		} else {
			label.setTextColor(0xff919191);
			label.setBackgroundResource(R.drawable.only_check_item_presel_selector);
		}
		label.setOnClickListener(listener);
		return label;
	}
}
