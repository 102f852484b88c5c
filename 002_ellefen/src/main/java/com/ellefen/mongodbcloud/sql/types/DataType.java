package com.ellefen.mongodbcloud.sql.types;

/**
 * An engine data type. sqlType is the engine's type code: the java.sql.Types value, except
 * 25 for BIGINT, 60 for BINARY and 61 for VARBINARY.
 */
public class DataType
{
    public static final int BIGINT = 25;
    public static final int BINARY = 60;
    public static final int VARBINARY = 61;

    /** Turns values into the form a column of a type takes. */
    public static final Converter converter = new Converter();

    public final int sqlType;

    public DataType(int sqlType)
    {
        this.sqlType = sqlType;
    }

    /** The java.sql.Types code of an engine type code. */
    public static int jdbcTypeOf(int engineType)
    {
        switch (engineType)
        {
        case BIGINT:
            return java.sql.Types.BIGINT;
        case BINARY:
            return java.sql.Types.BINARY;
        case VARBINARY:
            return java.sql.Types.VARBINARY;
        default:
            return engineType;
        }
    }

    /** The engine type code of a java.sql.Types code. */
    public static int engineTypeOf(int jdbcType)
    {
        switch (jdbcType)
        {
        case java.sql.Types.BIGINT:
            return BIGINT;
        case java.sql.Types.BINARY:
            return BINARY;
        case java.sql.Types.VARBINARY:
            return VARBINARY;
        default:
            return jdbcType;
        }
    }

    public static final class Converter
    {
        /** The value as CHAR text; with trim, the pad characters at its end are dropped. */
        public Object convert(Object context, Object value, char pad, boolean trim, boolean strict)
        {
            if (null == value)
                return null;
            String text = value.toString();
            int end = text.length();
            while (trim && end > 0 && text.charAt(end - 1) == pad)
                end--;
            return text.substring(0, end);
        }
    }
}
