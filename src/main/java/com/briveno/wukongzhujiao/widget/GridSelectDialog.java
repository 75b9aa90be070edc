/*
 * Top-anchored dialog that shows the strings of a JSON array in a four-column grid, highlights the
 * selected entry and reports a tap by index through Listener. setPosition, setItems and
 * setListener have to be called before the first show, because onCreate reads yOffset,
 * dialogHeight and the items once. A dismissal by any route, including after a selection or from
 * the close button, calls onDismissed.
 */
package com.briveno.wukongzhujiao.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.briveno.wukongzhujiao.R;

import org.json.JSONArray;
import org.json.JSONException;

public class GridSelectDialog extends Dialog {
	public interface Listener{
		void onItemSelected(int index);
		void onDismissed();
	}
	protected Context context;
	private Listener listener;
	/**
	 * Both default to 0, so without setPosition the window sits at the top with a height of 0.
	 */
	private int yOffset=0, dialogHeight=0;
	private JSONArray items;
	private int selectedIndex;
	
	RecyclerView recyclerView;
	
	public GridSelectDialog(Context context) {
		super(context, R.style.dlg_group_select2_style);
		this.context = context;
	}
	
	public void setPosition(int yOff, int height){
		yOffset = yOff;
		dialogHeight = height;
	}
	
	public void setListener(Listener l){
		listener = l;
	}
	
	public void setItems(JSONArray arr, int sel){
		items = arr;
		// sel is compared with adapter positions; a value outside the array, such as -1,
		// highlights nothing.
		selectedIndex = sel;
	}
	
	@Override  
    protected void onCreate(Bundle savedInstanceState) {     
        super.onCreate(savedInstanceState);       
        setContentView(R.layout.dlg_group_select_boss);
        setCanceledOnTouchOutside(true);
      //设置窗口大小和位置
        Window window = getWindow();
        // With TOP gravity, lp.y below is measured down from the top of the screen area instead of
        // from the centre.
        window.setGravity(Gravity.TOP);  
        this.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if(listener!=null)
					listener.onDismissed();
			}
		});
        WindowManager.LayoutParams lp = window.getAttributes();   
        Rect rect = new Rect();
        // The context must be an Activity; only the content view's width is used, and the height
        // comes from setPosition.
        View view = ((Activity)context).getWindow().findViewById(Window.ID_ANDROID_CONTENT);
        view.getDrawingRect(rect);
        lp.x=0;
        lp.y= yOffset;
        lp.width = rect.width();
        lp.height = dialogHeight;
        
        window.setAttributes(lp);
        
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // Four columns: ten items fill two full rows and a third row with two cells.
        recyclerView.setLayoutManager(new GridLayoutManager(context, 4));
        recyclerView.setAdapter(adapter);
        
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
    }

	private static class GridItemHolder extends RecyclerView.ViewHolder{
		public TextView label;
		
		public GridItemHolder(View itemView) {
			super(itemView);
			label = (TextView)itemView.findViewById(R.id.tvCheck);
		}
	}
	
	private RecyclerView.Adapter adapter = new RecyclerView.Adapter() {
		

		public GridItemHolder createHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_select_dlg, parent, false);
			// The handler reads the position tag set in bindHolder; with no listener, a tap
			// neither reports nor dismisses.
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(listener!=null){
						// onItemSelected runs before dismiss, so the selection is reported first
						// and onDismissed follows it.
						listener.onItemSelected( (Integer)v.getTag() );
						dismiss();
					}
				}
			});
			return new GridItemHolder(view);
		}

		public void bindHolder(GridItemHolder h, int position) {
			h.itemView.setTag( position );
			try {
				String txt = items.getString(position);
				h.label.setText( txt );
				// Every bind sets both the text colour and the background, so a recycled cell
				// never keeps a stale highlight.
				if(selectedIndex == position){
					h.label.setTextColor( 0xffff0000 );
					h.label.setBackgroundResource(R.drawable.only_check_item_sel_selector);
				}else{
					h.label.setTextColor( 0xff919191 );
					h.label.setBackgroundResource(R.drawable.only_check_item_presel_selector);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public int getItemCount() {
			// items must be non-null by the time the grid lays out.
			return items.length();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindHolder((GridItemHolder)holder, position);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createHolder(parent, viewType);
		}
	};
}
