package com.ellefen.mongodbcloud.sql.typesUtil;

import com.ellefen.mongodbcloud.sql.types.DataType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Types;

/**
 * CHAR, VARCHAR and LONGVARCHAR, String values. CHAR values compare without their trailing
 * blanks, as blank-padded values of one length would.
 */
public class StringHandler extends ColumnHandler
{
    private final boolean padded;

    public StringHandler(DataType type)
    {
        padded = Types.CHAR == type.sqlType;
    }

    @Override
    public int compare(Object left, Object right)
    {
        if (padded)
            return stripTrailing((String) left).compareTo(stripTrailing((String) right));
        return ((String) left).compareTo((String) right);
    }

    private static String stripTrailing(String s)
    {
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == ' ')
            end--;
        return s.substring(0, end);
    }

    @Override
    void writeValue(DataOutputStream out, Object value) throws IOException
    {
        byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    @Override
    Object readValue(DataInputStream in) throws IOException
    {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
