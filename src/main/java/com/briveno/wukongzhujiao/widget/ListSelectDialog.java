/*
 * Shows a list of strings in a right-side panel, draws one index in red and reports the tapped
 * index to a listener before closing. An inner RecyclerView adapter reads items and selected
 * directly, and each row's tag holds its position. The constructor takes everything it needs, so
 * callers such as GradeFilterDialog and GroupSelectDialog show it right after creating it.
 */
package com.briveno.wukongzhujiao.widget;

import android.content.Context;
import android.graphics.Color;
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

public class ListSelectDialog extends RightSideDialog {
    JSONArray items;
    /**
     * Index drawn in red; -1 or any out-of-range value leaves every row grey.
     */
    int selected;
    RecyclerView recyclerView;
    private ItemSelectListener listener;
    private RecyclerView.Adapter adapter = new RecyclerView.Adapter() {
        @Override
        public int getItemCount() {
            return items.length();
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        private ItemViewHolder createHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyc_list_select_item_boss, parent, false);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is called without a null check, so the constructor must receive
                    // one. The dialog closes right after reporting.
                    listener.onItemSelected((int) v.getTag());
                    dismiss();
                }
            });
            return new ItemViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((ItemViewHolder) holder, position);
        }

        private void bindHolder(ItemViewHolder holder, int position) {
            // Set on every bind so a reused row reports its current position when tapped.
            holder.itemView.setTag(position);
            try {
                holder.textView.setText(items.getString(position));
                // The colour is set in both branches so a recycled row that was red turns grey
                // again.
                if (position == selected) {
                    holder.textView.setTextColor(Color.RED);
                } else {
                    holder.textView.setTextColor(0xff666666);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * items and listener must be non-null; selected may be any int, including -1.
     */
    public ListSelectDialog(Context context, JSONArray items, int selected, ItemSelectListener listener) {
        super(context);
        this.items = items;
        this.selected = selected;
        this.listener = listener;

    }

    @Override
    public int getLayoutId() {
        return R.layout.dlg_right_in_select;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);

    }

    public interface ItemSelectListener {
        void onItemSelected(int index);
    }

    private static class ItemViewHolder extends RecyclerView.ViewHolder {

        public TextView textView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.textView);
        }
    }
}
