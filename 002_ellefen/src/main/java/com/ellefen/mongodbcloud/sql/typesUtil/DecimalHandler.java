package com.ellefen.mongodbcloud.sql.typesUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;

/** DECIMAL, BigDecimal values compared by value (2.0 equals 2.00). */
public class DecimalHandler extends ColumnHandler
{
    @Override
    void writeValue(DataOutputStream out, Object value) throws IOException
    {
        BigDecimal d = (BigDecimal) value;
        byte[] unscaled = d.unscaledValue().toByteArray();
        out.writeInt(d.scale());
        out.writeInt(unscaled.length);
        out.write(unscaled);
    }

    @Override
    Object readValue(DataInputStream in) throws IOException
    {
        int scale = in.readInt();
        byte[] unscaled = new byte[in.readInt()];
        in.readFully(unscaled);
        return new BigDecimal(new BigInteger(unscaled), scale);
    }
}
