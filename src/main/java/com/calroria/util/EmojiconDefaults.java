/*
 * Holds the built-in emoji as parallel text and drawable arrays and builds EaseEmojicon objects
 * from them on request.
 */
package com.calroria.util;

import com.calroria.R;

/**
 * The emoji that messages and the input bar offer.
 */
public class EmojiconDefaults {
    private static final String[] TEXTS = {"[微笑]", "[大笑]", "[惊讶]", "[难过]", "[生气]", "[爱心]", "[点赞]", "[再见]"};
    /**
     * This array must match TEXTS in length and order, since index i pairs TEXTS[i] with ICONS[i].
     */
    private static final int[] ICONS = {R.drawable.ee_1, R.drawable.ee_2, R.drawable.ee_3, R.drawable.ee_4,
            R.drawable.ee_5, R.drawable.ee_6, R.drawable.ee_7, R.drawable.ee_8};

    public static EaseEmojicon[] getData() {
        EaseEmojicon[] data = new EaseEmojicon[TEXTS.length];
        for (int i = 0; i < TEXTS.length; i++) {
            data[i] = new EaseEmojicon(ICONS[i], TEXTS[i], EaseEmojicon.Type.NORMAL);
        }
        return data;
    }

    /** The emoji with this text, or null. */
    public static EaseEmojicon find(String emojiText) {
        // A fresh array is built on each call and scanned; a null or unknown text matches nothing
        // and gives null.
        for (EaseEmojicon emojicon : getData()) {
            if (emojicon.getEmojiText().equals(emojiText)) {
                return emojicon;
            }
        }
        return null;
    }
}
