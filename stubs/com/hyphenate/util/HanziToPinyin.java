package com.hyphenate.util;

import android.icu.text.Transliterator;

import java.util.ArrayList;

/** Stand-in for the chat SDK's helper (not the real SDK): splits text into tokens, Chinese characters as their
 *  pinyin in capitals (through the platform's ICU Han-Latin transliterator), runs of Latin letters and digits as
 *  they are, anything else as unknown. */
public class HanziToPinyin {
    public static class Token {
        public static final int LATIN = 1;
        public static final int PINYIN = 2;
        public static final int UNKNOWN = 3;

        public int type;
        public String source;
        public String target;

        Token(int type, String source, String target) {
            this.type = type;
            this.source = source;
            this.target = target;
        }
    }

    private static HanziToPinyin instance;
    private final Transliterator pinyin = Transliterator.getInstance("Han-Latin/Names; Latin-ASCII; Any-Upper");

    public static synchronized HanziToPinyin getInstance() {
        if (instance == null) {
            instance = new HanziToPinyin();
        }
        return instance;
    }

    public ArrayList<Token> get(String input) {
        ArrayList<Token> tokens = new ArrayList<>();
        StringBuilder latin = new StringBuilder();
        for (int i = 0; input != null && i < input.length(); ) {
            int c = input.codePointAt(i);
            String s = new String(Character.toChars(c));
            i += s.length();
            if (c < 128 && Character.isLetterOrDigit(c)) {
                latin.append(s);
                continue;
            }
            if (latin.length() > 0) {
                tokens.add(new Token(Token.LATIN, latin.toString(), latin.toString()));
                latin.setLength(0);
            }
            if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
                String target;
                synchronized (pinyin) {
                    target = pinyin.transliterate(s).trim();
                }
                tokens.add(new Token(Token.PINYIN, s, target));
            } else if (!Character.isWhitespace(c)) {
                tokens.add(new Token(Token.UNKNOWN, s, s));
            }
        }
        if (latin.length() > 0) {
            tokens.add(new Token(Token.LATIN, latin.toString(), latin.toString()));
        }
        return tokens;
    }
}
