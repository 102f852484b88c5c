/*
 * Holds one shared zero-length byte array for code that needs an empty value.
 */
package com.ellefen.mongodbcloud.sql.types;

public final class ByteArrays
{
    public static final byte[] EMPTY_BYTES = new byte[0];

    private ByteArrays()
    {
    }
}
