/*
 * Bottom tab bar built in code. setupTabs turns each tabList entry into an equal-width cell with a
 * centered title and a hidden red badge, keeping titles and badges in two lists that share the tab
 * index. Clicking a cell runs selectTab, which recolors the titles and notifies the listener. From
 * construction, a receiver takes BROAD_CAST_ACTION broadcasts and, when their packageName extra is
 * this app's, sets the badge named by index to value; the owner calls unregister to drop it.
 */
package com.solvelio.CusWidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.logutil.DensityUtil;
import com.logutil.LogConfigurator;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * 底部标签栏: 每个标签一格 (tabList 里的 title), 选中时换文字颜色并通知 onTabSelected;
 * 收到 setMainTabUnread 的广播 (com.solvelio.CusWidget.BottomTab) 时在对应标签上显示未读数.
 */
public class HyBottomTab extends LinearLayout {
    public static final String BROAD_CAST_ACTION = "com.solvelio.CusWidget.BottomTab";

    public interface OnTabSelectedListener {
        void onTabSelected(int index);
    }

    /**
     * Both lists hold one view per tab in the same order, and setupTabs rebuilds them together.
     */
    private final List<TextView> titles = new ArrayList<TextView>();
    private final List<TextView> badges = new ArrayList<TextView>();
    private int normalColor, selectedColor;
    private OnTabSelectedListener listener;
    private BroadcastReceiver unreadReceiver;

    public HyBottomTab(Context context) {
        super(context);
        register();
    }

    public HyBottomTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        register();
    }

    private void register() {
        setOrientation(HORIZONTAL);
        unreadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts whose packageName extra differs from this app's package are ignored;
                // a missing index extra gives -1, which setUnread drops.
                if (LogConfigurator.getPackageName(getContext()).equals(intent.getStringExtra("packageName"))) {
                    setUnread(intent.getIntExtra("index", -1), intent.getStringExtra("value"));
                }
            }
        };
        // Only senders holding the app's own BOARD_CAST permission are delivered, and each
        // instance registers its own receiver here.
        getContext().registerReceiver(unreadReceiver, new IntentFilter(BROAD_CAST_ACTION), getContext().getPackageName() + ".permission.BOARD_CAST", null);
    }

    public void unregister() {
        // The null check makes repeated calls harmless.
        if (unreadReceiver != null) {
            getContext().unregisterReceiver(unreadReceiver);
            unreadReceiver = null;
        }
    }

    public void setupTabs(JSONArray tabList, int normalTxtColor, int selectedTxtColor) {
        // Forces full alpha: 0x333333 becomes 0xFF333333, so callers can pass plain RGB.
        normalColor = 0xFF000000 | normalTxtColor;
        selectedColor = 0xFF000000 | selectedTxtColor;
        // Clearing views and lists together keeps the indices matching when tabs are set up again.
        removeAllViews();
        titles.clear();
        badges.clear();
        int height = (int) DensityUtil.dpToPx(50);
        for (int i = 0; i < tabList.length(); i++) {
            final int index = i;
            FrameLayout cell = new FrameLayout(getContext());
            TextView title = new TextView(getContext());
            // A non-object entry gets an empty title, and a missing "title" key also gives ""
            // through optString.
            title.setText(tabList.optJSONObject(i) == null ? "" : tabList.optJSONObject(i).optString("title"));
            title.setGravity(Gravity.CENTER);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            title.setTextColor(normalColor);
            cell.addView(title, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            GradientDrawable dot = new GradientDrawable();
            dot.setCornerRadius(DensityUtil.dpToPx(9));
            dot.setColor(0xFFE53935);
            TextView badge = new TextView(getContext());
            badge.setBackground(dot);
            badge.setTextColor(0xFFFFFFFF);
            badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            badge.setGravity(Gravity.CENTER);
            badge.setMinWidth((int) DensityUtil.dpToPx(18));
            badge.setVisibility(GONE);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, (int) DensityUtil.dpToPx(18),
                    Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            // The badge starts centered at the top, then shifts 24 dp right and 4 dp down.
            lp.leftMargin = (int) DensityUtil.dpToPx(24);
            lp.topMargin = (int) DensityUtil.dpToPx(4);
            cell.addView(badge, lp);

            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(index);
                }
            });
            // Zero width with weight 1 gives every cell the same share of the bar.
            addView(cell, new LayoutParams(0, height, 1));
            titles.add(title);
            badges.add(badge);
        }
    }

    public void setOnBottomTabListener(OnTabSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * An out-of-range index leaves every title in the normal color but still reaches the listener.
     */
    public void selectTab(int index) {
        for (int i = 0; i < titles.size(); i++) {
            titles.get(i).setTextColor(i == index ? selectedColor : normalColor);
        }
        if (listener != null) {
            listener.onTabSelected(index);
        }
    }

    /**
     * 未读数: 空或 "0" 时隐藏
     */
    public void setUnread(int index, String value) {
        // Indices outside the current tabs, including -1, are ignored.
        if (index < 0 || index >= badges.size()) {
            return;
        }
        TextView badge = badges.get(index);
        // For example, "3" shows 3, while null, "" or "0" hides the badge; "00" still shows.
        boolean show = value != null && value.length() > 0 && !value.equals("0");
        badge.setText(show ? value : "");
        badge.setVisibility(show ? VISIBLE : GONE);
    }
}
