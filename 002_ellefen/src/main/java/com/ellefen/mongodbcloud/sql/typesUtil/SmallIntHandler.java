package com.ellefen.mongodbcloud.sql.typesUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** SMALLINT (Integer values), written in two bytes. */
public class SmallIntHandler extends ColumnHandler
{
    @Override
    void writeValue(DataOutputStream out, Object value) throws IOException
    {
        out.writeShort(((Number) value).intValue());
    }

    @Override
    Object readValue(DataInputStream in) throws IOException
    {
        return (int) in.readShort();
    }
}
