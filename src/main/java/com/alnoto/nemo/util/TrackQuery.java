package com.alnoto.nemo.util;

import android.os.Build;

import java.util.ArrayList;

/**
 * Splits a name into tokens for sort keys and initials, as Android's HanziToPinyin does: runs of
 * Latin text stay as they are, each Chinese character becomes its pinyin (upper case, no tones),
 * other characters stay as they are.
 */
public class TrackQuery {

    public static final int LATIN = 1;
    public static final int PINYIN = 2;
    public static final int UNKNOWN = 3;

    public static class Track {
        public int type;
        /** the text the token was made from */
        public String source;
        /** the sort text of the token: the pinyin of a Chinese character, else the source */
        public String artist;

        Track(int type, String source, String target) {
            this.type = type;
            this.source = source;
            this.artist = target;
        }
    }

    private static TrackQuery instance;
    private Object transliterator;

    private TrackQuery() {
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                transliterator = android.icu.text.Transliterator.getInstance(
                        "Han-Latin/Names; Latin-Ascii; Any-Upper");
            } catch (RuntimeException e) {
                Logger.error("TrackQuery", "no Han-Latin transliterator: " + e.getMessage());
            }
        }
    }

    public static synchronized TrackQuery getInstance() {
        if (instance == null) {
            instance = new TrackQuery();
        }
        return instance;
    }

    public ArrayList<Track> query(String input) {
        ArrayList<Track> tokens = new ArrayList<Track>();
        if (input == null || input.length() == 0) {
            return tokens;
        }
        StringBuilder latin = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c == ' ') {
                flush(tokens, latin);
            } else if (c < 256) {
                latin.append(c);
            } else {
                flush(tokens, latin);
                String s = String.valueOf(c);
                String pinyin = toPinyin(c);
                if (pinyin != null) {
                    tokens.add(new Track(PINYIN, s, pinyin));
                } else {
                    tokens.add(new Track(UNKNOWN, s, s));
                }
            }
        }
        flush(tokens, latin);
        return tokens;
    }

    private static void flush(ArrayList<Track> tokens, StringBuilder latin) {
        if (latin.length() > 0) {
            String s = latin.toString();
            tokens.add(new Track(LATIN, s, s));
            latin.setLength(0);
        }
    }

    private String toPinyin(char c) {
        if (transliterator == null || Character.UnicodeScript.of(c) != Character.UnicodeScript.HAN) {
            return null;
        }
        String t = ((android.icu.text.Transliterator) transliterator).transliterate(String.valueOf(c));
        return t.length() == 0 || t.charAt(0) == c ? null : t;
    }
}
