package com.ellefen.mongodbcloud.adapter.mongodb;

/** CHAR/VARCHAR/LONGVARCHAR values: any element as its text (see ProjectionFormatter). */
public class TextConverter extends ProjectionFormatter {
    public static final TextConverter INSTANCE = new TextConverter();

    /** Appends count spaces, as CHAR columns are padded. */
    public static String pad(String text, int count) {
        StringBuilder out = new StringBuilder(text.length() + count).append(text);
        for (int i = 0; i < count; i++) {
            out.append(' ');
        }
        return out.toString();
    }
}
