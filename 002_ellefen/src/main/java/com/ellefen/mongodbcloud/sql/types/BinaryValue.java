package com.ellefen.mongodbcloud.sql.types;

import java.util.Arrays;

/** A BINARY/VARBINARY value of the engine. */
public final class BinaryValue implements Comparable<BinaryValue>
{
    private final byte[] bytes;

    public BinaryValue(byte[] bytes)
    {
        this.bytes = bytes;
    }

    public byte[] getBytes()
    {
        return bytes;
    }

    /** Unsigned byte order, a shorter prefix first. */
    @Override
    public int compareTo(BinaryValue other)
    {
        return Arrays.compareUnsigned(bytes, other.bytes);
    }
}
