/*
 * Static helpers that show drop-down selection popups described by a JSON object and report the
 * result as the object's updated JSON text. showPopup highlights the tapped header view, then
 * opens either a grid popup (style 0) or a switch list popup (style 1). Both popups go through
 * createPopup, whose dismiss listener restores the header's normal look. fillFilterItems
 * separately builds a row of equal-width filter labels from a JSON array.
 */
package com.briveno.wukongzhujiao.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.briveno.wukongzhujiao.R;
import com.briveno.wukongzhujiao.adapter.SelectGridAdapter;
import com.briveno.wukongzhujiao.adapter.SwitchListAdapter;
import com.logutil.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopupHelper {
	public static interface SelectListener{
		void onSelect( final String jsonTxt );
	}
	
	private static PopupWindow createPopup(final Activity context, View view, 
			final View selectedView, View parent){
		// Width and height copy the current size of the activity's hyWebFrame view, so that view
		// must exist and already be measured; before layout the popup would be 0 by 0.
		final PopupWindow popup = new PopupWindow(view, context.findViewById(R.id.hyWebFrame).getWidth(), context.findViewById(R.id.hyWebFrame).getHeight());
		popup.setOutsideTouchable(true);  
		// A background drawable is set together with outside touch, so that touching outside the
		// popup can dismiss it.
		popup.setBackgroundDrawable(new BitmapDrawable());
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);  
        int xPos = (wm.getDefaultDisplay().getWidth() / 2 - popup.getWidth() / 2); 
        AppLogger.log("coder", "xPos:"+xPos);
        popup.showAsDropDown(parent, 0, 0);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				// Undoes showPopup's highlight with grey text and the down icon; if the label or
				// the icon view is missing, the header is left unchanged.
				if(selectedView!=null){
					TextView tv = (TextView)selectedView.findViewById(R.id.tvItemDes);
		            ImageView iv = (ImageView)selectedView.findViewById(R.id.ivIcon);
		    		if(tv==null || iv==null){
		    			return;
		    		}
		    		tv.setTextColor(0xff666666);
		    		iv.setImageResource(R.drawable.icon_down);
				}
			}
		});
        
        return popup;
	}
	
	/**
	 * 显示下拉框
	 * @param context
	 * @param json
	 * @param parent
	 */
	public static void showPopup( final Activity context, final JSONObject json,
			final View selectedView, View parent, final SelectListener listener ){
		// Marks the header as open with red text and the up icon; createPopup's dismiss listener
		// reverts it.
		if(selectedView!=null){
			TextView tv = (TextView)selectedView.findViewById(R.id.tvItemDes);
	        ImageView iv = (ImageView)selectedView.findViewById(R.id.ivIcon);
			if(tv!=null && iv!=null){
				tv.setTextColor(0xffff0000);
				iv.setImageResource(R.drawable.icon_up);
			}
		}
		// A missing style key reads as 0, so the grid popup is the default; any value other than 0
		// or 1 opens no popup.
		int style = json.optInt("style");
		switch(style){
		case 0: showGridPopup(context, json, selectedView, parent, listener); break;
		case 1: showSwitchPopup(context, json, selectedView, parent, listener); break;
		default:break;
		}
	}
	
	/**
	 * 填充滤镜项
	 * @param context
	 * @param holdView  滤镜文本控件容器
	 * @param items		过滤项
	 * @param l			事件监听器
	 */
	public static void fillFilterItems( Context context, LinearLayout holdView, JSONArray items, View.OnClickListener l ){
		// Existing labels are removed first, so repeated calls replace the row instead of adding
		// to it.
		holdView.removeAllViews();
		if(items==null || items.length()<=0){
			holdView.setVisibility(View.GONE);
			return;
		}
		for(int i=0; i<items.length(); i++){
			try {
				String txt = items.getString(i);
				View view = LayoutInflater.from(context).inflate(R.layout.view_filter_item_boss, null);
				TextView tv = (TextView) view.findViewById(R.id.tvItemDes);
				// With a null listener the labels are still shown, but they are disabled and not
				// clickable.
				tv.setEnabled( l != null );
				tv.setText(txt);
				// The tag is the item index, which l can read back from the clicked view.
				view.setTag(i);
				view.setOnClickListener(l);
				view.setClickable( l != null );
				// Zero width with weight 1 gives every label an equal share: with three items,
				// each takes a third of holdView.
				holdView.addView(view, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));	
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private static void showGridPopup( final Activity context, final JSONObject json, 
			final View selectedView, View parent, final SelectListener listener ){
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.view_popup_select_boss, null);
		GridView gview = (GridView) view.findViewById(R.id.gview);
		
		final PopupWindow popup = createPopup(context, view, selectedView, parent);
		
		// defaultSel picks the highlighted cell and falls back to 0 when absent.
		SelectGridAdapter adapter = new SelectGridAdapter(context, json.optJSONArray("selArray"), json.optInt("defaultSel", 0), new View.OnClickListener() {
			
			@Override
			public void onClick(View item) {
				Integer index = (Integer)item.getTag();
				try {
					// The choice is written back into the caller's json under defaultSel before it
					// is serialised, so the listener receives the whole object with the new
					// selection; listener must not be null.
					json.put( "defaultSel", index );
					popup.dismiss();
					listener.onSelect( json.toString() );
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		gview.setAdapter(adapter);
		
		view.findViewById(R.id.btnCloseBg).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		});
	}
	
	private static void showSwitchPopup( final Activity context, final JSONObject json, 
			final View selectedView, View parent, final SelectListener listener ){
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.view_popup_switch_boss, null);
		ListView listView = (ListView) view.findViewById(R.id.switchList);
		JSONArray switchArray = json.optJSONArray("switchArray");
		float height = 0;
		// Each row adds the popup_switch_height dimension plus one pixel, so five rows at 40px
		// come to 205px.
		for(int i=0; i<switchArray.length(); i++){
			height += context.getResources().getDimension(R.dimen.popup_switch_height) + 1;
		}
		// The list never grows taller than hyWebFrame; rows beyond that height are reached by
		// scrolling.
		if(height>context.findViewById(R.id.hyWebFrame).getHeight())
			height = context.findViewById(R.id.hyWebFrame).getHeight();
		
		listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)height));
		
		final PopupWindow popup = createPopup(context, view, selectedView, parent);
		
		SwitchListAdapter adapter = new SwitchListAdapter(context, json.optJSONArray("switchArray"), new SwitchListAdapter.SwitchListener() {
			
			@Override
			public void onChanged() {
				// Here the listener runs before dismiss, the reverse of the grid popup, and it
				// receives the current text of json.
				listener.onSelect( json.toString() );
				popup.dismiss();
			}
		});
		listView.setAdapter(adapter);
		
		// The background close view dismisses without calling the listener, which still restores
		// the header through createPopup's dismiss listener.
		view.findViewById(R.id.btnCloseBg).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		});
	}
}
