package com.ellefen.mongodbcloud.sql.types;

/** A character type of a type group, with its maximum length. */
public class VariableTypeInfo extends TypeInfo
{
    public final TypeGroup group;

    public VariableTypeInfo(TypeGroup group, int sqlType, int maxLength, int nativeType)
    {
        super(sqlType, maxLength, 0, maxLength, nativeType);
        this.group = group;
    }
}
