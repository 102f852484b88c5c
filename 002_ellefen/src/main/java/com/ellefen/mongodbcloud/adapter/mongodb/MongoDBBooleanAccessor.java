/*
 * Converts one BSON element to a Boolean for BOOLEAN columns: strings are matched as words, and
 * every other type goes through readNumber.
 */
package com.ellefen.mongodbcloud.adapter.mongodb;

import com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol.BsonType;
import com.ellefen.mongodbcloud.sql.DriverSqlException;
import com.ellefen.mongodbutil.CharsetConverter;

/** BOOLEAN values; numbers are true when not 0, text must be "true" or "false". */
public class MongoDBBooleanAccessor extends MongoDBAccessor {
    public static final MongoDBBooleanAccessor INSTANCE = new MongoDBBooleanAccessor();

    @Override
    public Object getValue(byte[] buffer, int[] offsets, CharsetConverter env, MongoDBSession session,
            MongoColumn column, String idText) throws DriverSqlException {
        // Strings are checked first because readNumber would parse them as numbers, so "1" is
        // refused here instead of being read as true.
        if (BsonType.TYPE_STRING == typeOf(buffer, offsets)) {
            String text = readString(buffer, offsets, env).trim();
            if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
                return Boolean.valueOf(text);
            }
            throw new DriverSqlException(null, "Cannot convert \"" + text + "\" to BOOLEAN.", "22018", 0);
        }
        Number n = readNumber(buffer, offsets, env, "BOOLEAN");
        // Comparing as a double keeps fractions: 0.5 gives true, where intValue would give 0 and
        // so false.
        return null == n ? null : (Object) (n.doubleValue() != 0);
    }
}
