package com.ellefen.jdbc.mongodbbase;

import java.sql.Types;

/** The java.sql.Types code a BSON type is read and written as. */
public class BsonTypeMap {
    public static int toDriverType(int bsonType) {
        switch (bsonType) {
        case 1: return Types.DOUBLE;
        case 5: return Types.VARBINARY;
        case 8: return Types.BOOLEAN;
        case 9: return Types.TIMESTAMP;
        case 10: return Types.NULL;
        case 16: return Types.INTEGER;
        case 18: return Types.BIGINT;
        case BsonValueUtil.DECIMAL128: return Types.DECIMAL;
        default: return Types.VARCHAR; // strings, ObjectIds and the rest as text
        }
    }
}
