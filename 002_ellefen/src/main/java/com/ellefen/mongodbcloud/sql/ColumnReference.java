package com.ellefen.mongodbcloud.sql;

/** A reference to a column of the table, by its index. */
public class ColumnReference extends SqlExpression
{
    private final int columnIndex;

    public ColumnReference(int columnIndex)
    {
        super(COLUMN_REFERENCE);
        this.columnIndex = columnIndex;
    }

    public int getColumnIndex()
    {
        return columnIndex;
    }
}
