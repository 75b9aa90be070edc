/*
 * Builds and shows a system AlertDialog that lists JSON string items, marks the selected one with
 * a check, and reports a different choice to a listener. The static method inflates the list
 * layout, attaches JsonListAdapter, and wires item clicks after the dialog is shown. The adapter
 * parses the JSON once and turns a parse failure into an empty list.
 */
package com.solvelio.CusWidget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solvelio.R;

import org.json.JSONArray;
import org.json.JSONException;

public class SingleChoiceDialog {

    /**
     * Returns nothing; the dialog is created, shown and dismissed within this call's listeners,
     * and the caller keeps no reference to it.
     */
    public static void showChoiceDialog(Context context, String itemsJson, OnChoiceListener listener, String title, int selectedIndex) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dlg_listview, null);
        ListView listView = (ListView) dialogView.findViewById(R.id.listview);
        listView.setAdapter(new JsonListAdapter(context, itemsJson, selectedIndex));
        builder.setTitle(title);
        builder.setView(dialogView);
        // The negative button has no listener, so it only closes the dialog.
        builder.setNegativeButton("取消", null);
        AlertDialog dialog = builder.create();
        dialog.show();
        // The click listener captures the parameters and the local dialog, which must be
        // effectively final; picking the selected row again just dismisses it.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (selectedIndex != position)
                    listener.onItemChosen(position);
                dialog.dismiss();
            }
        });
    }

    public interface OnChoiceListener {
        void onItemChosen(int indexAt);
    }

    private static class JsonListAdapter extends BaseAdapter {
        private JSONArray items;
        private Context context;
        private int selectedIndex;

        public JsonListAdapter(Context ctx, String itemsJson, int index) {
            context = ctx;
            selectedIndex = index;
            // A parse failure sets items to null, which getCount turns into zero rows.
            try {
                items = new JSONArray(itemsJson);
            } catch (JSONException e) {
                items = null;
                e.printStackTrace();
            }
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.length();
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
            ViewHolder holder;
            if (convertView == null) {
                // New rows are inflated once and their label is cached in a ViewHolder tag, so
                // recycled rows skip findViewById.
                convertView = LayoutInflater.from(context).inflate(R.layout.dlg_listview_item, null);
                holder = new ViewHolder();
                holder.label = (TextView) convertView.findViewById(R.id.textview);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                holder.label.setText(selectedIndex == position ? items.getString(position) + " √" : items.getString(position));
            } catch (JSONException e) {
                e.printStackTrace();
                holder.label.setText("√");
            }
            return convertView;
        }

        private class ViewHolder {
            TextView label;
        }
    }
}
