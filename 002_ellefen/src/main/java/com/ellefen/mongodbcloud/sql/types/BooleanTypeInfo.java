/*
 * BOOLEAN with precision and default length 1 and scale 0.
 */
package com.ellefen.mongodbcloud.sql.types;

/** BOOLEAN. */
public class BooleanTypeInfo extends TypeInfo
{
    public BooleanTypeInfo(int nativeType)
    {
        super(java.sql.Types.BOOLEAN, 1, 0, 1, nativeType);
    }
}
