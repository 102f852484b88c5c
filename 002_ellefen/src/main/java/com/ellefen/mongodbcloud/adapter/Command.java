package com.ellefen.mongodbcloud.adapter;

import com.ellefen.mongodbcloud.adapter.metadata.ColumnMetadata;
import com.ellefen.mongodbcloud.adapter.metadata.TableMetadata;

/**
 * A write the engine hands to the adapter: rows of values for the columns of one table.
 */
public class Command
{
    public static final int INSERT = 1;
    public static final int DELETE = 2;
    public static final int UPDATE = 3;

    /** INSERT, DELETE or UPDATE. */
    public int type;
    public TableMetadata table;
    /** The columns the values are for; for UPDATE the key columns come first. */
    public ColumnMetadata[] columns;
    /** The key columns (UPDATE), the first of columns. */
    public ColumnMetadata[] keyColumns;
    public Object[][] rows;

    public Command(int type, TableMetadata table, ColumnMetadata[] columns, ColumnMetadata[] keyColumns, Object[][] rows)
    {
        this.type = type;
        this.table = table;
        this.columns = columns;
        this.keyColumns = keyColumns;
        this.rows = rows;
    }
}
