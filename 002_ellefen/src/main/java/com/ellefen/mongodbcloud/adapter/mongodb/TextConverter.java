package com.ellefen.mongodbcloud.adapter.mongodb;

import com.ellefen.mongodbcloud.sql.DriverSqlException;
import com.ellefen.mongodbutil.CharsetConverter;

/** CHAR/VARCHAR/LONGVARCHAR values: any element as its text (see ProjectionFormatter). */
public class TextConverter extends MongoDBAccessor {
    public static final TextConverter INSTANCE = new TextConverter();

    @Override
    public Object getValue(byte[] buffer, int[] offsets, CharsetConverter env, MongoDBSession session,
            MongoColumn column, String idText) throws DriverSqlException {
        return ProjectionFormatter.INSTANCE.format(buffer, offsets, env, session, column, idText);
    }

    /** Appends count spaces, as CHAR columns are padded. */
    public static String pad(String text, int count) {
        StringBuilder out = new StringBuilder(text.length() + count).append(text);
        for (int i = 0; i < count; i++) {
            out.append(' ');
        }
        return out.toString();
    }
}
