package com.ellefen.mongodbcloud.sql.typesUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** INTEGER; the engine holds TINYINT, SMALLINT and INTEGER values as Integer. */
public class IntegerHandler extends ColumnHandler
{
    @Override
    void writeValue(DataOutputStream out, Object value) throws IOException
    {
        out.writeInt(((Number) value).intValue());
    }

    @Override
    Object readValue(DataInputStream in) throws IOException
    {
        return in.readInt();
    }
}
