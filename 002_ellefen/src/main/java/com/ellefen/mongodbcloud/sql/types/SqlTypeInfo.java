package com.ellefen.mongodbcloud.sql.types;

/** A data type with its precision and scale. */
public class SqlTypeInfo extends DataType
{
    public final long precision;
    public final int scale;

    public SqlTypeInfo(int sqlType, long precision, int scale)
    {
        super(sqlType);
        this.precision = precision;
        this.scale = scale;
    }

    /** The java.sql.Types code of this type. */
    public int getSqlType()
    {
        return jdbcTypeOf(sqlType);
    }
}
