/*
 * Turns emoji text codes inside a string into image spans. A static map pairs a literal-match
 * pattern with an icon, which is either a drawable resource id or a local file path. The map is
 * filled once from the default emoji data when the class loads and can be extended by addEmoji.
 * createEmojiSpannable wraps the text and hands it to addEmojiSpans, which scans for every pattern
 * and lays an image span over each match.
 */
package com.calroria.util;

import android.content.Context;
import android.net.Uri;
import android.text.Spannable;
import android.text.style.ImageSpan;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiconSpanUtil {

    private static final Spannable.Factory FACTORY = Spannable.Factory.getInstance();
    /**
     * Pattern keeps Object identity for equals, so adding the same text twice leaves two entries
     * rather than replacing the icon.
     */
    private static final Map<Pattern,Object> EMOJI_PATTERNS = new HashMap<Pattern,Object>();

    static {
        for(EaseEmojicon emoji: EmojiconDefaults.getData()){
            addEmoji(emoji.getEmojiText(),emoji.getIcon());
        }
    }

    /**
     * 将文本转换为带表情图片的Spannable
     * */
    public static Spannable createEmojiSpannable(Context context, CharSequence text){
        Spannable spannable = FACTORY.newSpannable(text);
        addEmojiSpans(context, spannable);
        return spannable;
    }

    /**
     * 添加表情文字和对应的表情图
     *
     * @param emojiText
     *            表情文字
     * @param icon
     *            表情icon：资源id，或本地文件路径
     */
    public static void addEmoji(String emojiText, Object icon) {
        // Pattern.quote makes the text match literally, so characters such as '[' or ':' in an
        // emoji code carry no regex meaning.
        EMOJI_PATTERNS.put(Pattern.compile(Pattern.quote(emojiText)), icon);
    }


    //遍历表情，添加到Spannable
    public static boolean addEmojiSpans(Context context, Spannable spannable) {
        boolean hasChanges = false;
        for (Map.Entry<Pattern, Object> entry : EMOJI_PATTERNS.entrySet()) {
            // An http icon cannot be drawn in a span, so its emoji text stays plain.
            if (entry.getValue() instanceof String && ((String) entry.getValue()).startsWith("http")) {
                continue;
            }
            Matcher matcher = entry.getKey().matcher(spannable);
            while (matcher.find()) {
                boolean set = true;
                // Image spans lying wholly inside the match are removed so this one replaces them.
                // A span reaching outside the match means an overlapping emoji already covers it,
                // and this match is left alone.
                for (ImageSpan span : spannable.getSpans(matcher.start(),
                        matcher.end(), ImageSpan.class))
                    if (spannable.getSpanStart(span) >= matcher.start()
                            && spannable.getSpanEnd(span) <= matcher.end())
                        spannable.removeSpan(span);
                    else {
                        set = false;
                        break;
                    }
                if (set) {
                    hasChanges = true;
                    Object value = entry.getValue();
                    ImageSpan imageSpan;
                    if (value instanceof String && !((String)value).startsWith("http")) {
                        File file = new File((String) value);
                        // A missing file or a directory ends the whole scan and returns false;
                        // spans set before this point stay on the Spannable.
                        if (!file.exists() || file.isDirectory()) {
                            return false;
                        }
                        imageSpan = new ImageSpan(context, Uri.fromFile(file));
                    } else {
                        // Any icon that is not a path string is taken to be a resource id.
                        imageSpan = new ImageSpan(context, ((Integer) value).intValue());
                    }

                    spannable.setSpan(imageSpan,
                            matcher.start(), matcher.end(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        return hasChanges;
    }
}
