package com.calroria.util;

/**
 * An emoji: the text that stands for it in messages and its icon (a drawable id).
 */
public class EaseEmojicon {
    public enum Type {
        NORMAL, BIG_EXPRESSION
    }

    private int icon;
    private String emojiText;
    private Type type;

    public EaseEmojicon(int icon, String emojiText, Type type) {
        this.icon = icon;
        this.emojiText = emojiText;
        this.type = type;
    }

    public int getIcon() {
        return icon;
    }

    public String getEmojiText() {
        return emojiText;
    }

    public Type getType() {
        return type;
    }
}
