package com.ellefen.mongodbcloud.sql.types;

import java.sql.JDBCType;

/** SQL type names. */
public final class SqlTypes
{
    private SqlTypes()
    {
    }

    /** The name of a java.sql.Types or engine type code, e.g. "VARCHAR", "BIGINT" for 25. */
    public static String nameOf(int type)
    {
        return JDBCType.valueOf(DataType.jdbcTypeOf(type)).getName();
    }
}
