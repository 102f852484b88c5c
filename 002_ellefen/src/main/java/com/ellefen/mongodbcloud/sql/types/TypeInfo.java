package com.ellefen.mongodbcloud.sql.types;

/** A type of the engine's type table: an SQL type with its default length and native type. */
public class TypeInfo extends SqlType
{
    public final long defaultLength;
    public final int nativeType;

    public TypeInfo(int sqlType, long precision, int scale, long defaultLength, int nativeType)
    {
        super(sqlType, precision, scale);
        this.defaultLength = defaultLength;
        this.nativeType = nativeType;
    }
}
