package com.ellefen.mongodbcloud.sql.typesUtil;

import com.ellefen.mongodbcloud.sql.types.BinaryValue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** VARBINARY and LONGVARBINARY, BinaryValue values. */
public class BinaryHandler extends ColumnHandler
{
    @Override
    void writeValue(DataOutputStream out, Object value) throws IOException
    {
        byte[] bytes = ((BinaryValue) value).getBytes();
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    @Override
    Object readValue(DataInputStream in) throws IOException
    {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new BinaryValue(bytes);
    }
}
