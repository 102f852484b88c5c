/*
 * Converts one BSON element to an Integer for INTEGER columns, and offers a reader of error codes
 * that maps a BSON null to 0.
 */
package com.ellefen.mongodbcloud.adapter.mongodb;

import com.ellefen.mongodbcloud.sql.DriverSqlException;
import com.ellefen.mongodbutil.CharsetConverter;

/** INTEGER values (Integer); other numbers are narrowed. */
public class IntegerConverter extends MongoDBAccessor {
    public static final IntegerConverter INSTANCE = new IntegerConverter();

    @Override
    public Object getValue(byte[] buffer, int[] offsets, CharsetConverter env, MongoDBSession session,
            MongoColumn column, String idText) throws DriverSqlException {
        Number n = readNumber(buffer, offsets, env, "INTEGER");
        // intValue keeps the low 32 bits of a long, so int64 4294967297 gives 1, and it drops a
        // fraction, so 3.9 gives 3.
        return null == n ? null : (Object) n.intValue();
    }

    /** Reads a reply's error code; a missing (null) code reads as 0. */
    public static class ErrorCodeReader {
        public static int read(byte[] buffer, int[] offsets, CharsetConverter env, MongoDBSession session,
                MongoColumn column, String idText) throws DriverSqlException {
            Object value = INSTANCE.getValue(buffer, offsets, env, session, column, idText);
            // The cast holds because getValue returns only an Integer or null.
            return null == value ? 0 : (Integer) value;
        }
    }
}
