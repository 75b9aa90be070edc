/*
 * Builds the emoji panel as a ViewPager of grid pages. init cuts each group into pages, adds a
 * delete key to normal pages and gives the page views to a ViewPagerAdapter. Each grid's click
 * handler reports to the listener held by the base class. The panel shows nothing until init runs,
 * and calling init again rebuilds every page.
 */
package com.calroria.ui.widget.emojicon;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.calroria.R;
import com.calroria.ui.widget.adapter.EmojiconAdapter;
import com.calroria.ui.widget.adapter.ViewPagerAdapter;
import com.calroria.util.EaseEmojicon;
import com.calroria.util.EmojiconGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The emoji panel: pages of emoji grids. A page of normal emoji ends with the delete key.
 */
public class EaseEmojiconMenu extends EaseEmojiconMenuBase {

    /**
     * These are normal emoji per page; with the delete key added, a page holds 21 cells.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * These are big expressions per page; with four columns this fills two rows.
     */
    private static final int BIG_PAGE_SIZE = 8;
    /**
     * This is the text of the delete key item, and it is also how a click on it is told apart.
     */
    public static final String DELETE_KEY = "em_delete_delete_expression";

    private ViewPager pager;
    private final List<View> pages = new ArrayList<View>();

    public EaseEmojiconMenu(Context context) {
        super(context);
        setUp(context);
    }

    public EaseEmojiconMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp(context);
    }

    private void setUp(Context context) {
        setOrientation(VERTICAL);
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void init(List<EmojiconGroup> groups) {
        pages.clear();
        for (EmojiconGroup group : groups) {
            List<EaseEmojicon> emojicons = group.getEmojicons();
            boolean big = group.getType() == EaseEmojicon.Type.BIG_EXPRESSION;
            int size = big ? BIG_PAGE_SIZE : PAGE_SIZE;
            // Each group is cut into pages: 45 normal emoji give pages of 20, 20 and 5, each then
            // with the delete key, and an empty group gives no page.
            for (int start = 0; start < emojicons.size(); start += size) {
                // The sublist is copied, since adding the delete key to a sublist view would
                // insert it into the group's own list.
                List<EaseEmojicon> page = new ArrayList<EaseEmojicon>(
                        emojicons.subList(start, Math.min(start + size, emojicons.size())));
                if (!big) {
                    page.add(new EaseEmojicon(R.drawable.ease_delete_expression, DELETE_KEY));
                }
                pages.add(createPage(page, group.getType()));
            }
        }
        pager.setAdapter(new ViewPagerAdapter(pages));
    }

    private View createPage(List<EaseEmojicon> emojicons, EaseEmojicon.Type type) {
        GridView grid = (GridView) View.inflate(getContext(), R.layout.ease_expression_page, null);
        if (type == EaseEmojicon.Type.BIG_EXPRESSION) {
            grid.setNumColumns(4);
        }
        final EmojiconAdapter adapter = new EmojiconAdapter(getContext(), 1, emojicons, type);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener is read at click time, so one set after init still gets clicks;
                // with none set, the tap is ignored.
                if (listener == null) {
                    return;
                }
                EaseEmojicon emojicon = adapter.getItem(position);
                if (DELETE_KEY.equals(emojicon.getEmojiText())) {
                    listener.onDeleteImageClicked();
                } else {
                    listener.onExpressionClicked(emojicon);
                }
            }
        });
        return grid;
    }
}
