/*
 * Carries one literal or bound parameter with its SQL type, and converts the value on request to a
 * target type, such as the column type an IN list is read against.
 */
package com.ellefen.mongodbcloud.adapter.query;

import com.ellefen.mongodbcloud.adapter.AdapterContext;
import com.ellefen.mongodbcloud.sql.types.DataType;
import com.ellefen.mongodbcloud.sql.types.SqlType;

import java.math.BigDecimal;
import java.sql.Types;

/**
 * A literal or a bound parameter of an expression: its SQL type and its value.
 */
public class ValueSource
{
    private final SqlType type;
    private final Object value;

    public ValueSource(SqlType type, Object value)
    {
        this.type = type;
        this.value = value;
    }

    public SqlType getType()
    {
        return type;
    }

    /** The value converted to the given type (numbers and their text forms convert both ways). */
    public Object getValue(AdapterContext context, SqlType target)
    {
        if (value == null || target == null || target.jdbcType == type.jdbcType)
            return value;
        switch (target.jdbcType)
        {
        case Types.DOUBLE:
        case Types.FLOAT:
        case Types.REAL:
            // Non-numbers are parsed from trimmed text: " 42 " gives 42.0, while text that is not
            // a number throws NumberFormatException.
            return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString().trim());
        case Types.INTEGER:
            // intValue truncates, so an INTEGER target turns 3.9 into 3, and a long past the int
            // range wraps.
            return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
        case DataType.BIGINT:
        case Types.BIGINT:
            return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
        case Types.DECIMAL:
        case Types.NUMERIC:
            // Other numbers go through toString, so the double 0.1 becomes BigDecimal 0.1, not its
            // exact binary value.
            return value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim());
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
            return value.toString();
        default:
            return value;
        }
    }
}
