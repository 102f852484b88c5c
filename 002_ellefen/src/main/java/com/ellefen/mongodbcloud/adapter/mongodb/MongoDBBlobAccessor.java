/*
 * Copies the payload of a BSON binary or ObjectId element into a BinaryValue for binary columns; a
 * BSON null gives null, and any other type raises SQLSTATE 22018.
 */
package com.ellefen.mongodbcloud.adapter.mongodb;

import com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol.BsonType;
import com.ellefen.mongodbcloud.sql.DriverSqlException;
import com.ellefen.mongodbcloud.sql.types.BinaryValue;
import com.ellefen.mongodbutil.CharsetConverter;

import java.util.Arrays;

/** BINARY/VARBINARY values: the bytes of binary data (any subtype) or of an ObjectId. */
public class MongoDBBlobAccessor extends MongoDBAccessor {
    public static final MongoDBBlobAccessor INSTANCE = new MongoDBBlobAccessor();

    @Override
    public Object getValue(byte[] buffer, int[] offsets, CharsetConverter env, MongoDBSession session,
            MongoColumn column, String idText) throws DriverSqlException {
        int type = typeOf(buffer, offsets);
        switch (type) {
        // For binary data offsets[2] spans the length, the subtype and the data, so a 3-byte
        // payload has offsets[2] 8 and is copied from offsets[1]+5 up to offsets[1]+8.
        case BsonType.TYPE_BINDATA:
            // int32 length and a subtype byte come before the data.
            return new BinaryValue(Arrays.copyOfRange(buffer, offsets[1] + 5, offsets[1] + offsets[2]));
        // An ObjectId is 12 bytes by the BSON format, so its length is not taken from offsets[2].
        case BsonType.TYPE_OBJECTID:
            return new BinaryValue(Arrays.copyOfRange(buffer, offsets[1], offsets[1] + 12));
        default:
            if (isNull(type)) {
                return null;
            }
            throw cannotConvert(type, "VARBINARY");
        }
    }
}
