package com.ellefen.mongodbcloud.sql.types;

import java.sql.Types;

/** A date or time type with its fractional-second scale; typeCode is its engine type code. */
public class DateTypeInfo extends TypeInfo
{
    public DateTypeInfo(int sqlType, int typeCode, int scale, int nativeType)
    {
        super(typeCode, displayWidth(sqlType, scale), scale, displayWidth(sqlType, scale), nativeType);
    }

    /** Characters of the value as text: yyyy-mm-dd, hh:mm:ss, and a dot with the fraction. */
    private static int displayWidth(int sqlType, int scale)
    {
        int fraction = scale > 0 ? scale + 1 : 0;
        switch (sqlType)
        {
        case Types.DATE:
            return 10;
        case Types.TIME:
            return 8 + fraction;
        default:
            return 19 + fraction;
        }
    }
}
