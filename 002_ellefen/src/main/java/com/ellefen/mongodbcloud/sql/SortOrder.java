package com.ellefen.mongodbcloud.sql;

/**
 * Sort keys: the column of each key, whether it sorts descending, and whether its nulls come
 * first, whatever the direction (nullsFirst).
 */
public class SortOrder
{
    public final int keyCount;
    public final int[] keyColumns;
    public final boolean[] descending;
    public final boolean[] nullsFirst;

    public SortOrder(int[] keyColumns, boolean[] descending, boolean[] nullsFirst)
    {
        this.keyCount = keyColumns.length;
        this.keyColumns = keyColumns;
        this.descending = descending;
        this.nullsFirst = nullsFirst;
    }

    /** Number of keys assigned to columns; 0 when the rows have no order of their own. */
    public int assignedKeyCount()
    {
        return keyCount;
    }
}
