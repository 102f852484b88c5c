package com.ellefen.mongodbcloud.sql.typesUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Compares the non-null values of one column type and writes them to and reads them from a sort
 * spill file. Each value is written as a marker byte (0 = null, 1 = value) and its encoding.
 */
public abstract class ColumnHandler
{
    /** Natural order of the type's value class. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public int compare(Object left, Object right)
    {
        return ((Comparable) left).compareTo(right);
    }

    public void write(OutputStream out, Object value) throws IOException
    {
        if (null == value)
        {
            out.write(0);
            return;
        }
        out.write(1);
        writeValue(new DataOutputStream(out), value);
    }

    public Object read(InputStream in) throws IOException
    {
        int marker = in.read();
        if (marker < 0)
            throw new EOFException();
        return 0 == marker ? null : readValue(new DataInputStream(in));
    }

    abstract void writeValue(DataOutputStream out, Object value) throws IOException;

    abstract Object readValue(DataInputStream in) throws IOException;
}
