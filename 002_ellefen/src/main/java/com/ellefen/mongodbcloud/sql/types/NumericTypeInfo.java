/*
 * The precision also serves as the default length; the SQL type, scale and native type pass
 * through unchanged.
 */
package com.ellefen.mongodbcloud.sql.types;

/** An exact or approximate number. */
public class NumericTypeInfo extends TypeInfo
{
    public NumericTypeInfo(int sqlType, long precision, int scale, int nativeType)
    {
        super(sqlType, precision, scale, precision, nativeType);
    }
}
