package com.ellefen.mongodbcloud.sql.typesUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** BIGINT (engine type 25), Long values. */
public class ExtendedTypeHandler extends ColumnHandler
{
    @Override
    void writeValue(DataOutputStream out, Object value) throws IOException
    {
        out.writeLong(((Number) value).longValue());
    }

    @Override
    Object readValue(DataInputStream in) throws IOException
    {
        return in.readLong();
    }
}
