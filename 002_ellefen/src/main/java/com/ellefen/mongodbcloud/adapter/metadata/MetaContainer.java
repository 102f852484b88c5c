package com.ellefen.mongodbcloud.adapter.metadata;

import java.util.ArrayList;

/**
 * A metadata object that holds columns.
 */
public abstract class MetaContainer extends MetaObject
{
    protected ArrayList<ColumnDef> columns = new ArrayList<ColumnDef>();

    /** The package (database) the container belongs to. */
    public abstract TableList getTable();

    /** Creates a column of this container from its name and data type number. */
    protected abstract ColumnDef createField(String name, int dataType);

    public int getColumnCount()
    {
        return columns.size();
    }

    public ColumnDef getColumn(int index)
    {
        return columns.get(index);
    }

    /** The column of that name (exact match), or null. */
    public ColumnDef findColumn(String columnName)
    {
        for (ColumnDef column : columns)
        {
            if (column.getName() != null && column.getName().equals(columnName))
                return column;
        }
        return null;
    }

    public void setColumns(ArrayList<ColumnDef> columns)
    {
        this.columns = columns;
    }

    /** Moves the column to the given position, shifting the others. */
    public void reorderColumn(ColumnDef column, int position)
    {
        if (columns.remove(column))
            columns.add(position, column);
    }
}
