package com.ellefen.mongodbcloud.adapter.mongodb;

import com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol.BsonType;
import com.ellefen.mongodbcloud.sql.DriverSqlException;
import com.ellefen.mongodbutil.BsonStringException;
import com.ellefen.mongodbutil.CharsetConverter;

import java.math.BigDecimal;

/**
 * Reads one BSON element as a value of a column type. offsets are those of the parser: [0] the
 * type byte, [1] the value start, [2] the value length. A BSON null gives null.
 */
public abstract class MongoDBAccessor {

    /** idText is the current row's id text; the converters here do not need it. */
    public abstract Object getValue(byte[] buffer, int[] offsets, CharsetConverter env, MongoDBSession session,
            MongoColumn column, String idText) throws DriverSqlException;

    static int typeOf(byte[] buffer, int[] offsets) {
        return buffer[offsets[0]] & 0xff;
    }

    static boolean isNull(int type) {
        return BsonType.TYPE_NULL == type || BsonType.TYPE_UNDEFINED == type;
    }

    static int readInt32(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | b[at + 3] << 24;
    }

    static long readInt64(byte[] b, int at) {
        return (readInt32(b, at) & 0xffffffffL) | (long) readInt32(b, at + 4) << 32;
    }

    static double readDouble(byte[] b, int at) {
        return Double.longBitsToDouble(readInt64(b, at));
    }

    /** The text of a string element (without its length prefix and NUL). */
    static String readString(byte[] b, int[] offsets, CharsetConverter env) throws DriverSqlException {
        try {
            return env.decodeString(b, offsets[1] + 4, offsets[2] - 5);
        } catch (BsonStringException e) {
            throw new DriverSqlException(e, e.getMessage(), "22018", 0);
        }
    }

    /**
     * A numeric element as a Number: int32 as Integer, int64 and dates as Long, double as Double,
     * a boolean as 1 or 0 and a string as its BigDecimal. null for a BSON null.
     */
    static Number readNumber(byte[] b, int[] offsets, CharsetConverter env, String target) throws DriverSqlException {
        int type = typeOf(b, offsets);
        switch (type) {
        case BsonType.TYPE_INTEGER:
            return readInt32(b, offsets[1]);
        case BsonType.TYPE_BIGINT:
        case BsonType.TYPE_DATE:
            return readInt64(b, offsets[1]);
        case BsonType.TYPE_DOUBLE:
            return readDouble(b, offsets[1]);
        case BsonType.TYPE_BOOLEAN:
            return b[offsets[1]] != 0 ? 1 : 0;
        case BsonType.TYPE_STRING:
            String text = readString(b, offsets, env).trim();
            try {
                return new BigDecimal(text);
            } catch (NumberFormatException e) {
                throw new DriverSqlException(e, "Cannot convert \"" + text + "\" to " + target + ".", "22018", 0);
            }
        default:
            if (isNull(type)) {
                return null;
            }
            throw cannotConvert(type, target);
        }
    }

    static DriverSqlException cannotConvert(int type, String target) {
        return new DriverSqlException(null, "Cannot convert a BSON " + BsonType.typeNameOf((byte) type) + " value to "
                + target + ".", "22018", 0);
    }
}
