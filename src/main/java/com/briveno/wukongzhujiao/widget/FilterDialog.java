/*
 * Full-window dialog that lists the strings of a JSON array and forwards row taps to a listener
 * supplied by the caller. setItems and setItemClickListener have to be called before the first
 * show: onCreate runs then and builds the list, and each row view takes the listener when it is
 * created. The window is sized to the host activity's content area, and tapping either background
 * view dismisses the dialog.
 */
package com.briveno.wukongzhujiao.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.briveno.wukongzhujiao.R;

import org.json.JSONArray;
import org.json.JSONException;

public class FilterDialog extends Dialog implements View.OnClickListener{
	protected Context context;
	private JSONArray items;
	private View.OnClickListener itemClickListener;
	
	RecyclerView recyclerView;
	
	public FilterDialog(Context context) {
		super(context, R.style.select_dlg_style2);
		this.context = context;
	}
	
	public void setItemClickListener(View.OnClickListener l){
		itemClickListener = l;
	}
	
	public void setItems(JSONArray arr){
		items = arr;
	}
	
	@Override  
    protected void onCreate(Bundle savedInstanceState) {     
        super.onCreate(savedInstanceState);       
        setContentView(R.layout.dlg_more_filter);
        setCanceledOnTouchOutside(true);
      //设置窗口大小和位置
        Window window = getWindow();
        window.setWindowAnimations(R.style.fade_dlg_anim);
        WindowManager.LayoutParams lp = window.getAttributes();   
        Rect rect = new Rect();
        // The context is cast to Activity, so the dialog must be built with an activity; its
        // content view's drawing rect supplies the width and height set below.
        View view = ((Activity)context).getWindow().findViewById(Window.ID_ANDROID_CONTENT);
        view.getDrawingRect(rect);
        lp.x=0;
        lp.y= 0;
        lp.width = rect.width();
        lp.height = rect.height();
        
        window.setAttributes(lp);
        
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        findViewById(R.id.viewBg).setOnClickListener(this);
        findViewById(R.id.lyBg).setOnClickListener(this);
    }
	
	
	@Override
	public void onClick(View v) {
		dismiss();
	}
	
	
	private static class ItemHolder extends RecyclerView.ViewHolder{
		public TextView label;
		public View divider;
		
		public ItemHolder(View itemView) {
			super(itemView);
			label = (TextView)itemView.findViewById(R.id.txtItem);
			divider = itemView.findViewById(R.id.dirView);
		}
	}
	
	private RecyclerView.Adapter adapter = new RecyclerView.Adapter() {
		

		public ItemHolder createHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dlg_more_filter_item, parent, false);
			// The row view gets the caller's listener directly; the position tag set in bindHolder
			// lets that listener tell which row was tapped.
			view.setOnClickListener(itemClickListener);
			return new ItemHolder(view);
		}

		public void bindHolder(ItemHolder h, int position) {
			// The tag is the adapter position boxed as an Integer.
			h.itemView.setTag( position );
			try {
				// A lookup failure is only printed, so the label keeps whatever text the recycled
				// holder last showed.
				h.label.setText( items.getString(position) );
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The last row hides its divider: with 3 items, position 2 is GONE and positions 0 and
			// 1 are VISIBLE.
			h.divider.setVisibility( position == items.length()-1 ? View.GONE : View.VISIBLE );
		}

		@Override
		public int getItemCount() {
			// Reads items directly, so a non-null array must have been set before the list lays
			// out.
			return items.length();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// The platform callbacks delegate to the typed helpers above, which are plain methods
			// and not overrides.
			bindHolder((ItemHolder)holder, position);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createHolder(parent, viewType);
		}
	};
}
