package com.ellefen.mongodbcloud.sql.typesUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** BOOLEAN, false before true. */
public class BooleanHandler extends ColumnHandler
{
    @Override
    void writeValue(DataOutputStream out, Object value) throws IOException
    {
        out.writeBoolean((Boolean) value);
    }

    @Override
    Object readValue(DataInputStream in) throws IOException
    {
        return in.readBoolean();
    }
}
