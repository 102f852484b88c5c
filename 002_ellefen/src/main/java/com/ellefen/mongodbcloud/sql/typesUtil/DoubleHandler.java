package com.ellefen.mongodbcloud.sql.typesUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** REAL and DOUBLE, Double values. */
public class DoubleHandler extends ColumnHandler
{
    @Override
    void writeValue(DataOutputStream out, Object value) throws IOException
    {
        out.writeDouble(((Number) value).doubleValue());
    }

    @Override
    Object readValue(DataInputStream in) throws IOException
    {
        return in.readDouble();
    }
}
