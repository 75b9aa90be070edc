/*
 * Pairs a tab icon with a list of emoji for the panel; the list is kept as given, not copied.
 */
package com.calroria.util;

import java.util.List;

/**
 * A set of emoji shown together in the emoji panel, with the icon of its tab.
 */
public class EmojiconGroup {
    private int icon;
    private List<EaseEmojicon> emojicons;

    public EmojiconGroup(int icon, List<EaseEmojicon> emojicons) {
        this.icon = icon;
        this.emojicons = emojicons;
    }

    public int getIcon() {
        return icon;
    }

    public List<EaseEmojicon> getEmojicons() {
        return emojicons;
    }

    /** BIG_EXPRESSION when the group holds big expressions, NORMAL otherwise (and when empty). */
    public EaseEmojicon.Type getType() {
        // The type is read from the first emoji only, so a group must not mix types;
        // EaseEmojiconMenu pages the group by this value.
        return emojicons.isEmpty() ? EaseEmojicon.Type.NORMAL : emojicons.get(0).getType();
    }
}
