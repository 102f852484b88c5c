package com.ellefen.mongodbcloud.sql.map;

/** Maps a column length or precision to the value the metadata reports. */
public final class TypeMapper
{
    private TypeMapper()
    {
    }

    public static Integer map(int value)
    {
        return value;
    }
}
