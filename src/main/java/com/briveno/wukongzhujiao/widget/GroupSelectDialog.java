/*
 * Lists a caller-supplied JSONArray of groups in a right-side panel, one row per element, and lets
 * the user pick an option for each. Every element needs an int selection, an array of option
 * strings and a des fallback text. A row shows the option at selection when it is in range,
 * otherwise des. Tapping a row opens a ListSelectDialog over that element's array and stores the
 * pick back into the element; OK hands the same, mutated array to the listener. setData must run
 * before the dialog is shown, since the adapter reads data once attached.
 */
package com.briveno.wukongzhujiao.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briveno.wukongzhujiao.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupSelectDialog extends RightSideDialog {
    RecyclerView recyclerView;
    private JSONArray data;
    private GroupSelectListener listener;
    /**
     * Reads data only when RecyclerView asks, so it can be built as a field before setData is
     * called.
     */
    private RecyclerView.Adapter adapter = new RecyclerView.Adapter() {
        @Override
        public int getItemCount() {
            return data.length();
        }

        @Override
        public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        private GroupViewHolder createHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyc_list_group_item_boss, parent, false);
            // The row position is read from the tag set in bindHolder rather than captured here,
            // because a holder is reused for different positions.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        final JSONObject item = data.getJSONObject((int) v.getTag());
                        final int selection = item.getInt("selection");
                        final JSONArray array = item.getJSONArray("array");
                        new ListSelectDialog(context, array, selection, new ListSelectDialog.ItemSelectListener() {
                            @Override
                            public void onItemSelected(int p) {
                                try {
                                    // Writes the pick into the element in place, then rebinds all
                                    // rows so the new choice shows. For example, selection 2 over
                                    // ["A","B","C"] shows C.
                                    item.put("selection", p);
                                    notifyDataSetChanged();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });
            return new GroupViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((GroupViewHolder) holder, position);
        }

        private void bindHolder(GroupViewHolder holder, int position) {
            // Stores the position for the click handler in createHolder.
            holder.itemView.setTag(position);
            try {
                JSONObject jsonObject = data.getJSONObject(position);
                int selection = jsonObject.getInt("selection");
                JSONArray array = jsonObject.getJSONArray("array");
                // A selection of -1, or one at or past the array length, shows des instead of an
                // option.
                if (selection >= 0 && selection < array.length()) {
                    holder.textView.setText(array.getString(selection));
                } else {
                    holder.textView.setText(jsonObject.getString("des"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    public GroupSelectDialog(Context context) {
        super(context);

    }

    @Override
    public int getLayoutId() {
        return R.layout.dlg_right_in_group_select;
    }

    public void setListener(GroupSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Kept by reference, so picks are written into the caller's own objects.
     */
    public void setData(JSONArray data) {
        this.data = data;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        // Sends the whole array, including rows the user never changed.
        findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onGroupSelected(data);
                }
                dismiss();
            }
        });
    }

    public interface GroupSelectListener {
        void onGroupSelected(JSONArray data);
    }

    private static class GroupViewHolder extends RecyclerView.ViewHolder {

        public TextView textView;

        public GroupViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.textView);
        }
    }
}
