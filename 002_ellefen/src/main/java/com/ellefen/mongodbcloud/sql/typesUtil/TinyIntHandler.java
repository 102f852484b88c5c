package com.ellefen.mongodbcloud.sql.typesUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** TINYINT (Integer values), written in one byte. */
public class TinyIntHandler extends ColumnHandler
{
    @Override
    void writeValue(DataOutputStream out, Object value) throws IOException
    {
        out.writeByte(((Number) value).intValue());
    }

    @Override
    Object readValue(DataInputStream in) throws IOException
    {
        return (int) in.readByte();
    }
}
