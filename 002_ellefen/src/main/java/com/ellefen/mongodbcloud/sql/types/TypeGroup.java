package com.ellefen.mongodbcloud.sql.types;

/** Groups character types; the flag is set for fixed-length (blank-padded) character types. */
public class TypeGroup
{
    private boolean fixedLength;

    public static TypeGroup create()
    {
        return new TypeGroup();
    }

    public void setFixedLength(boolean fixedLength)
    {
        this.fixedLength = fixedLength;
    }
}
