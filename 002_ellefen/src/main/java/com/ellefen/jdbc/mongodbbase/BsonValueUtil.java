package com.ellefen.jdbc.mongodbbase;

import com.ellefen.mongodbcloud.sql.types.BinaryValue;
import com.ellefen.mongodbcloud.sql.types.TimestampValue;

import java.math.BigDecimal;

/** The BSON type a value of the engine is written as. */
public class BsonValueUtil {
    /** BSON's decimal128 code; such values are sent as a double. */
    public static final int DECIMAL128 = 19;

    public static int typeOf(Object value) {
        if (null == value) return 10;
        if (value instanceof Integer) return 16;
        if (value instanceof Long) return 18;
        if (value instanceof Double) return 1;
        if (value instanceof BigDecimal) return DECIMAL128;
        if (value instanceof Boolean) return 8;
        if (value instanceof TimestampValue) return 9;
        if (value instanceof BinaryValue) return 5;
        return 2; // anything else goes as its text
    }
}
