package com.ellefen.mongodbcloud.adapter.mongodb;

import com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol.BsonType;
import com.ellefen.mongodbcloud.sql.DriverSqlException;
import com.ellefen.mongodbcloud.sql.types.TimestampValue;
import com.ellefen.mongodbutil.CharsetConverter;

import java.time.Instant;
import java.time.format.DateTimeParseException;

/**
 * DATE/TIMESTAMP values (TimestampValue, UTC). A BSON date and a number count milliseconds, a
 * BSON timestamp its seconds, and text must be an ISO-8601 instant such as 2020-01-02T03:04:05Z.
 */
public class DateConverter extends MongoDBAccessor {
    public static final DateConverter INSTANCE = new DateConverter();

    @Override
    public Object getValue(byte[] buffer, int[] offsets, CharsetConverter env, MongoDBSession session,
            MongoColumn column, String idText) throws DriverSqlException {
        int type = typeOf(buffer, offsets);
        if (BsonType.TYPE_TIMESTAMP == type) {
            // The high 32 bits are the seconds; the low 32 bits count operations within them.
            return new TimestampValue(readInt32(buffer, offsets[1] + 4) & 0xffffffffL, 0);
        }
        if (BsonType.TYPE_STRING == type) {
            String text = readString(buffer, offsets, env).trim();
            try {
                Instant instant = Instant.parse(text);
                return new TimestampValue(instant.getEpochSecond(), instant.getNano());
            } catch (DateTimeParseException e) {
                throw new DriverSqlException(e, "Cannot convert \"" + text + "\" to TIMESTAMP.", "22007", 0);
            }
        }
        Number n = readNumber(buffer, offsets, env, "TIMESTAMP");
        if (null == n) {
            return null;
        }
        long millis = n.longValue();
        return new TimestampValue(Math.floorDiv(millis, 1000L), (int) Math.floorMod(millis, 1000L) * 1000000);
    }
}
