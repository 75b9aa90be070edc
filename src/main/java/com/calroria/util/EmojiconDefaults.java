package com.calroria.util;

import com.calroria.R;

/**
 * The default emoji set: each text that a message may carry and the drawable that shows it.
 */
public class EmojiconDefaults {

    private static final EaseEmojicon[] DATA = {
            new EaseEmojicon(R.drawable.ee_1, "[微笑]"),
            new EaseEmojicon(R.drawable.ee_2, "[大笑]"),
            new EaseEmojicon(R.drawable.ee_3, "[流泪]"),
            new EaseEmojicon(R.drawable.ee_4, "[生气]"),
            new EaseEmojicon(R.drawable.ee_5, "[害羞]"),
            new EaseEmojicon(R.drawable.ee_6, "[惊讶]"),
            new EaseEmojicon(R.drawable.ee_7, "[可爱]"),
            new EaseEmojicon(R.drawable.ee_8, "[难过]"),
            new EaseEmojicon(R.drawable.ee_9, "[偷笑]"),
            new EaseEmojicon(R.drawable.ee_10, "[再见]"),
            new EaseEmojicon(R.drawable.ee_11, "[握手]"),
            new EaseEmojicon(R.drawable.ee_12, "[胜利]"),
            new EaseEmojicon(R.drawable.ee_13, "[爱心]"),
            new EaseEmojicon(R.drawable.ee_14, "[心碎]"),
            new EaseEmojicon(R.drawable.ee_15, "[太阳]"),
            new EaseEmojicon(R.drawable.ee_16, "[月亮]"),
    };

    public static EaseEmojicon[] getData() {
        return DATA;
    }

    /** The emoji with this text, or null. */
    public static EaseEmojicon find(String emojiText) {
        for (EaseEmojicon emojicon : DATA) {
            if (emojicon.getEmojiText().equals(emojiText)) {
                return emojicon;
            }
        }
        return null;
    }
}
