/*
 * Converts one BSON element to a Double for DOUBLE columns through readNumber.
 */
package com.ellefen.mongodbcloud.adapter.mongodb;

import com.ellefen.mongodbcloud.sql.DriverSqlException;
import com.ellefen.mongodbutil.CharsetConverter;

/** DOUBLE values (Double). */
public class DoubleConverter extends MongoDBAccessor {
    public static final DoubleConverter INSTANCE = new DoubleConverter();

    @Override
    public Object getValue(byte[] buffer, int[] offsets, CharsetConverter env, MongoDBSession session,
            MongoColumn column, String idText) throws DriverSqlException {
        Number n = readNumber(buffer, offsets, env, "DOUBLE");
        // An int64 beyond 2^53 may round, and a boolean gives 1.0 or 0.0.
        return null == n ? null : (Object) n.doubleValue();
    }
}
