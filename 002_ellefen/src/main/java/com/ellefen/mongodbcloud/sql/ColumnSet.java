package com.ellefen.mongodbcloud.sql;

import com.ellefen.mongodbcloud.sql.types.BinaryValue;

import java.math.BigDecimal;

/**
 * The row layout of a result: its columns, the first visibleColumnCount of which are selected,
 * and whether its rows are to be distinct (DISTINCT, or unique as a set operation's result) and
 * kept without memory bounds.
 */
public class ColumnSet
{
    public final ResultColumn[] definitions;
    public final int visibleColumnCount;
    public boolean distinct;
    public boolean unique;
    public boolean unbounded;

    public ColumnSet(ResultColumn[] definitions, int visibleColumnCount)
    {
        this.definitions = definitions;
        this.visibleColumnCount = visibleColumnCount;
    }

    /** Approximate bytes the row's values take in memory. */
    public int rowSize(Object[] row)
    {
        int size = 16 + 8 * row.length;
        for (Object value : row)
        {
            if (value instanceof String)
                size += 40 + 2 * ((String) value).length();
            else if (value instanceof BinaryValue)
                size += 32 + ((BinaryValue) value).getBytes().length;
            else if (value instanceof BigDecimal)
                size += 48 + ((BigDecimal) value).unscaledValue().bitLength() / 8;
            else if (null != value)
                size += 16;
        }
        return size;
    }
}
