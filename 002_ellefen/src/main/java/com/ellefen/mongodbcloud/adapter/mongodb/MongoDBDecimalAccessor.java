/*
 * Converts one BSON element to a BigDecimal for DECIMAL columns by widening whatever Number
 * readNumber returns.
 */
package com.ellefen.mongodbcloud.adapter.mongodb;

import com.ellefen.mongodbcloud.sql.DriverSqlException;
import com.ellefen.mongodbutil.CharsetConverter;

import java.math.BigDecimal;

/** DECIMAL values (BigDecimal); a double keeps its shortest decimal form. */
public class MongoDBDecimalAccessor extends MongoDBAccessor {
    public static final MongoDBDecimalAccessor INSTANCE = new MongoDBDecimalAccessor();

    @Override
    public Object getValue(byte[] buffer, int[] offsets, CharsetConverter env, MongoDBSession session,
            MongoColumn column, String idText) throws DriverSqlException {
        Number n = readNumber(buffer, offsets, env, "DECIMAL");
        if (null == n || n instanceof BigDecimal) {
            return n;
        }
        if (n instanceof Double) {
            // BigDecimal.valueOf goes through Double.toString, so 0.1 gives 0.1 rather than its
            // exact binary expansion.
            return BigDecimal.valueOf(n.doubleValue());
        }
        // The Integer and Long cases (int32, int64, dates and booleans) widen without loss.
        return BigDecimal.valueOf(n.longValue());
    }
}
