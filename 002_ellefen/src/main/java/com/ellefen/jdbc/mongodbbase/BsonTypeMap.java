package com.ellefen.jdbc.mongodbbase;

import com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol.BsonType;

import java.sql.Types;

/** The java.sql.Types code a BSON type is read and written as. */
public class BsonTypeMap {
    public static int toDriverType(int bsonType) {
        switch (bsonType) {
        case BsonType.TYPE_DOUBLE: return Types.DOUBLE;
        case BsonType.TYPE_BINDATA: return Types.VARBINARY;
        case BsonType.TYPE_BOOLEAN: return Types.BOOLEAN;
        case BsonType.TYPE_DATE: return Types.TIMESTAMP;
        case BsonType.TYPE_NULL: return Types.NULL;
        case BsonType.TYPE_INTEGER: return Types.INTEGER;
        case BsonType.TYPE_BIGINT: return Types.BIGINT;
        case BsonValueUtil.DECIMAL128: return Types.DECIMAL;
        default: return Types.VARCHAR; // strings, ObjectIds and the rest as text
        }
    }
}
