/*
 * Holds shared SQL constants: one reusable empty char array, never instantiated.
 */
package com.ellefen.mongodbcloud.sql;

public final class SqlConstants
{
    public static final char[] EMPTY_CHARS = new char[0];

    private SqlConstants()
    {
    }
}
