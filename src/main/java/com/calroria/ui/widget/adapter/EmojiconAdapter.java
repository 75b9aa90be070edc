/*
 * Fills a grid or list with emoji cells, choosing the big-expression row layout or the regular one
 * by the type fixed at construction. Each cell shows its name when the layout has a name view. It
 * then shows an image chosen in this order: the delete icon for the menu's delete key, the
 * drawable id when that is non-zero, or otherwise an image that FinalBitmap loads from the icon
 * name.
 */
package com.calroria.ui.widget.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calroria.R;
import com.calroria.ui.widget.emojicon.EaseEmojiconMenu;
import com.calroria.util.EaseEmojicon;

import net.tsz.afinal.FinalBitmap;

import java.util.List;

public class EmojiconAdapter extends ArrayAdapter<EaseEmojicon> {

    /**
     * Every cell of one adapter shares this type, so any recycled view already has the layout
     * chosen below.
     */
    private EaseEmojicon.Type emojiType;

    public EmojiconAdapter(Context context, int textViewResourceId, List<EaseEmojicon> objects, EaseEmojicon.Type emojiType) {
        super(context, textViewResourceId, objects);
        this.emojiType = emojiType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            if (emojiType == EaseEmojicon.Type.BIG_EXPRESSION) {
                convertView = View.inflate(getContext(), R.layout.ease_row_big_expression, null);
            } else {
                convertView = View.inflate(getContext(), R.layout.ease_row_expression, null);
            }
        }
        ImageView imageView = (ImageView) convertView.findViewById(R.id.iv_expression);
        TextView textView = (TextView) convertView.findViewById(R.id.tv_name);
        EaseEmojicon emojicon = getItem(position);
        // A layout without tv_name yields a null view, and the name is then skipped.
        if (textView != null && emojicon.getName() != null) {
            textView.setText(emojicon.getName());
        }
        
        int res = 0;

        // The delete key takes priority over the icon fields, so it always shows the delete
        // drawable, whatever its icon values are.
        if (EaseEmojiconMenu.DELETE_KEY.equals(emojicon.getEmojiText())) {
            res = R.drawable.ease_delete_expression;
        } else {
            if (emojicon.getIcon() == 0) {
                // Without a drawable id the icon comes from its file path or URL.
                FinalBitmap.create(getContext()).display(imageView, emojicon.getIconName());
            } else {
                res = emojicon.getIcon();
            }
        }

        // When res is 0 the image is left to the icon name's load above.
        if (res != 0) {
            imageView.setImageResource(res);
        }

        return convertView;
    }

}
