package com.ellefen.mongodbcloud.sql.types;

import java.sql.Types;

/**
 * A data type as the adapter sees it. jdbcType holds the engine type code, the same value as
 * sqlType: the adapter's callers read it under that name and hand it to the BSON writer.
 */
public class SqlType extends SqlTypeInfo
{
    public static final SqlType DOUBLE = new SqlType(Types.DOUBLE, 0, 0);
    public static final SqlType FLOAT = new SqlType(Types.FLOAT, 0, 0);
    public static final SqlType VARCHAR = new SqlType(Types.VARCHAR, 0, 0);

    public final int jdbcType;

    public SqlType(int sqlType, long precision, int scale)
    {
        super(sqlType, precision, scale);
        this.jdbcType = sqlType;
    }

    /** The engine type code for a java.sql.Types code, the form jdbcType holds. */
    public static int toJdbcType(int type)
    {
        return engineTypeOf(type);
    }

    public boolean isNumeric()
    {
        switch (sqlType)
        {
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
        case BIGINT:
        case Types.BIGINT:
        case Types.DECIMAL:
        case Types.NUMERIC:
        case Types.REAL:
        case Types.FLOAT:
        case Types.DOUBLE:
            return true;
        default:
            return false;
        }
    }
}
