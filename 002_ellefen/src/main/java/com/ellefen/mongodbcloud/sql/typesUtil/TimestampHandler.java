package com.ellefen.mongodbcloud.sql.typesUtil;

import com.ellefen.mongodbcloud.sql.types.TimestampValue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** DATE and TIMESTAMP, TimestampValue values. */
public class TimestampHandler extends ColumnHandler
{
    @Override
    void writeValue(DataOutputStream out, Object value) throws IOException
    {
        TimestampValue ts = (TimestampValue) value;
        out.writeLong(ts.getSeconds());
        out.writeInt(ts.getNanos());
    }

    @Override
    Object readValue(DataInputStream in) throws IOException
    {
        long seconds = in.readLong();
        return new TimestampValue(seconds, in.readInt());
    }
}
