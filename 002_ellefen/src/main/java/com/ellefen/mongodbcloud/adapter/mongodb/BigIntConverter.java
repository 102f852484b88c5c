/*
 * Converts one BSON element to a Long for BIGINT and NUMERIC columns through the shared
 * readNumber, and offers a reader that turns a BSON null into 0.
 */
package com.ellefen.mongodbcloud.adapter.mongodb;

import com.ellefen.mongodbcloud.sql.DriverSqlException;
import com.ellefen.mongodbutil.CharsetConverter;

/** BIGINT and NUMERIC values (Long). */
public class BigIntConverter extends MongoDBAccessor {
    public static final BigIntConverter INSTANCE = new BigIntConverter();

    @Override
    public Object getValue(byte[] buffer, int[] offsets, CharsetConverter env, MongoDBSession session,
            MongoColumn column, String idText) throws DriverSqlException {
        // Any numeric kind is accepted, and longValue drops a fraction, so a double 2.9 or a
        // string "2.9" gives 2, while a date gives its milliseconds.
        Number n = readNumber(buffer, offsets, env, "BIGINT");
        return null == n ? null : (Object) n.longValue();
    }

    /** Reads a count that may come as int32, int64 or double; null reads as 0. */
    public static class LongReader {
        public static long read(byte[] buffer, int[] offsets, CharsetConverter env, MongoDBSession session,
                MongoColumn column, String idText) throws DriverSqlException {
            Object value = INSTANCE.getValue(buffer, offsets, env, session, column, idText);
            return null == value ? 0L : (Long) value;
        }
    }
}
