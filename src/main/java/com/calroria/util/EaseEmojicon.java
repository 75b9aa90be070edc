/*
 * Value object for one emoji, built by the defaults and read by the emoji panel. icon is a
 * drawable id, and type decides whether the emoji is paged as a big expression.
 */
package com.calroria.util;

/**
 * One emoji: its text in a message (for example "[微笑]"), the drawable that shows it and its type.
 */
public class EaseEmojicon {

    public enum Type {
        NORMAL,
        BIG_EXPRESSION
    }

    private int icon;
    /**
     * iconName and name stay null until their setters are called; neither constructor sets them.
     */
    private String iconName;
    private String emojiText;
    private String name;
    private Type type;

    /**
     * The two-argument form makes a NORMAL emoji, which is how the panel's delete key is built.
     */
    public EaseEmojicon(int icon, String emojiText) {
        this(icon, emojiText, Type.NORMAL);
    }

    public EaseEmojicon(int icon, String emojiText, Type type) {
        this.icon = icon;
        this.emojiText = emojiText;
        this.type = type;
    }

    public int getIcon() {
        return icon;
    }

    /** A file path or URL standing for the icon when there is no drawable id. */
    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public String getEmojiText() {
        return emojiText;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Type getType() {
        return type;
    }
}
