/*
 * Shows a list of labelled switches from a JSONArray, one row per JSON object with a "name" label
 * and an "isOpen" flag. getView binds each row's label and switch from its object, then installs a
 * touch listener. While the finger is down or moving, the listener previews the flipped state. On
 * release it writes the flipped flag back into that same object and calls the SwitchListener. The
 * adapter keeps the caller's array and edits its objects in place, so the caller's items array
 * holds every change.
 */
package com.briveno.wukongzhujiao.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.briveno.wukongzhujiao.R;
import com.briveno.wukongzhujiao.widget.EaseSwitchButton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SwitchListAdapter extends BaseAdapter {

    public interface SwitchListener{
        public void onChanged();
    }

    private Context context;
    private JSONArray items;
    private SwitchListener listener;

    public SwitchListAdapter(Context context, JSONArray items, SwitchListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // The row count follows the array length each time the ListView asks, so adding to items
        // and then calling notifyDataSetChanged shows the new rows.
        return items.length();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {

        if(view == null){
            // Recycled rows keep their old listener and state, so the label, switch and touch
            // listener below are all reset on every call.
            view = LayoutInflater.from(context).inflate(R.layout.list_item_switch_boss, null);
        }
        final EaseSwitchButton easeSwitchButton = (EaseSwitchButton) view.findViewById(R.id.easeSwitchButton);
        TextView tvSwitch = (TextView) view.findViewById(R.id.tvSwitch);

        // optJSONObject returns null for a non-object entry, and the next line would then fail, so
        // every entry must be a JSON object.
        final JSONObject item = items.optJSONObject(i);
        tvSwitch.setText(item.optString("name"));

        if(item.optBoolean("isOpen")){
            easeSwitchButton.showOpen();
        }else {
            easeSwitchButton.showClose();
        }



        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                Log.e("event","event="+motionEvent.getAction());

                switch (motionEvent.getAction()){

                    case MotionEvent.ACTION_DOWN:

                        // 0x22000000 is black at a low alpha, a translucent highlight for the
                        // pressed row.
                        view.setBackgroundColor(0x22000000);

                        // Only the switch view shows the opposite of the stored flag here; the
                        // data stays the same until ACTION_UP.
                        if(item.optBoolean("isOpen")){
                            easeSwitchButton.showClose();
                        }else {
                            easeSwitchButton.showOpen();
                        }

                        break;
                    case MotionEvent.ACTION_UP:

                        try {
                            // The stored flag flips only on release; for example isOpen false
                            // shows open on down, then up stores true, matching what is shown.
                            item.put("isOpen",!item.optBoolean("isOpen"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // 0x000000 has zero alpha, so the background becomes transparent and the
                        // highlight is cleared.
                        view.setBackgroundColor(0x000000);
                        listener.onChanged();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        view.setBackgroundColor(0x22000000);
                        if(item.optBoolean("isOpen")){
                            easeSwitchButton.showClose();
                        }else {
                            easeSwitchButton.showOpen();
                        }
                        break;
                    default:
                        // Other actions, such as ACTION_CANCEL, drop the highlight and rebind all
                        // rows, so the switch goes back to the stored, unflipped flag.
                        view.setBackgroundColor(0x000000);
                        notifyDataSetChanged();
                        break;
                }
                // Returning true consumes the gesture so MOVE and UP keep reaching this listener,
                // and the row's own click handling never runs.
                return true;
            }
        });


        return view;
    }
}
