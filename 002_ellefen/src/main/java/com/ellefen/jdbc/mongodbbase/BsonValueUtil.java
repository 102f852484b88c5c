package com.ellefen.jdbc.mongodbbase;

import com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol.BsonType;
import com.ellefen.mongodbcloud.sql.types.BinaryValue;
import com.ellefen.mongodbcloud.sql.types.TimestampValue;

import java.math.BigDecimal;

/** The BSON type a value of the engine is written as. */
public class BsonValueUtil {
    /** BSON's decimal128 code; such values are sent as a double. */
    public static final int DECIMAL128 = 19;

    public static int typeOf(Object value) {
        if (null == value) return BsonType.TYPE_NULL;
        if (value instanceof Integer) return BsonType.TYPE_INTEGER;
        if (value instanceof Long) return BsonType.TYPE_BIGINT;
        if (value instanceof Double) return BsonType.TYPE_DOUBLE;
        if (value instanceof BigDecimal) return DECIMAL128;
        if (value instanceof Boolean) return BsonType.TYPE_BOOLEAN;
        if (value instanceof TimestampValue) return BsonType.TYPE_DATE;
        if (value instanceof BinaryValue) return BsonType.TYPE_BINDATA;
        return BsonType.TYPE_STRING; // anything else goes as its text
    }
}
