package com.ellefen.mongodbcloud.sql.types;

/** A binary type with its maximum length. */
public class BinaryTypeInfo extends TypeInfo
{
    public BinaryTypeInfo(int sqlType, int maxLength, int nativeType)
    {
        super(sqlType, maxLength, 0, maxLength, nativeType);
    }
}
