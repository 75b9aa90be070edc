/*
 * Bottom-anchored list dialog that shows options from a JSON array of strings, marks the current
 * one with a check, and reports a different choice to a listener. The constructor parses the JSON
 * and stores the state. onCreate sizes the window from the host Activity's content area and wires
 * the adapter and cancel button. Each row's click either reports the new position or just closes
 * when the current row is tapped again.
 */
package com.solvelio.CusWidget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solvelio.R;
import com.logutil.DensityUtil;

import org.json.JSONArray;
import org.json.JSONException;

public class SelectDialog extends Dialog {

    private int selectedIndex;
    private OnSelectListener selectListener;
    private String title;
    private ListView listView;
    private TextView headerView;
    private Context context;

    private int screenWidth;
    private int screenHeight;

    /**
     * context must be an Activity, because onCreate casts it to read the content area's size.
     */
    public SelectDialog(Context context,
                        String itemsJson, OnSelectListener listener, String title, int selectedIndex) {
        super(context, R.style.select_dlg_style);
        this.context = context;
        this.selectListener = listener;
        this.title = title;
        this.selectedIndex = selectedIndex;
        // If parsing fails, items keeps the empty array from its field initializer, which runs
        // before this body, so the list shows no rows.
        try {
            items = new JSONArray(itemsJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private int getItemHeight() {
        return (int) DensityUtil.dpToPx(50);
    }

    private JSONArray items = new JSONArray();

    /**
     * Only getCount and getView matter to the ListView here; getItem and getItemId return
     * placeholders that nothing in this class reads.
     */
    private BaseAdapter adapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return items.length();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they are, so styling is applied only when a new TextView
            // is made.
            TextView view = (TextView) convertView;
            if (view == null) {
                view = new TextView(context);
                view.setLayoutParams(new ListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        getItemHeight()));
                view.setTextSize(17);
                view.setTextColor(0xFF1261E6);
                view.setGravity(Gravity.CENTER);
                view.setBackgroundResource(R.drawable.dlg_select_item_background_noshape_selector);
            }
            // The listener is set again on every bind, because a recycled view would otherwise
            // keep the position of the row it showed before.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the already-selected row only closes the dialog, without a callback.
                    if (selectedIndex != position)
                        selectListener.onSelect(position);
                    SelectDialog.this.dismiss();
                }
            });
            try {
                view.setText(selectedIndex == position ? items.getString(position) + " √" : items.getString(position));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return view;
        }


    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_select_view);
        setCanceledOnTouchOutside(true);
        Window window = this.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.select_dlg_anim);
        WindowManager.LayoutParams lp = window.getAttributes();

        // The size comes from the Activity's content view, not the whole display, so it leaves out
        // the status bar.
        Rect outRect = new Rect();
        ((Activity) context).getWindow().findViewById(android.R.id.content)
                .getDrawingRect(outRect);
        screenWidth = outRect.width();
        screenHeight = outRect.height();

        lp.x = 0;
        lp.y = 0;
        // Leaves a 40dp margin on each side.
        lp.width = outRect.width() - (int) DensityUtil.dpToPx(40 * 2);
        // Room for every item plus two more item heights and 20dp of padding: 5 items at 50dp give
        // 50 × 7 + 20 = 370dp.
        lp.height = getItemHeight() * (items.length() + 2) + (int) DensityUtil.dpToPx(20);
        // Capped at one item height less than the content area, so long lists scroll inside the
        // ListView.
        if (lp.height > screenHeight - getItemHeight())
            lp.height = screenHeight - getItemHeight();
        window.setAttributes(lp);

        headerView = (TextView) findViewById(R.id.tvHeader);
        headerView.setText(title);

        listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(adapter);

        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectDialog.this.dismiss();
            }
        });
    }

    public interface OnSelectListener {
        void onSelect(int position);
    }
}
