/*
 * Holds one table key as parallel arrays: a local column definition and its referenced column name
 * share the same index, and the constructor sizes both arrays once from its column count. Setters
 * fill the name, referenced table, enabled flag and each slot in any order.
 */
package com.ellefen.mongodbcloud.adapter.metadata;

/**
 * A key of a table: its columns and the table and columns they refer to.
 */
public class ForeignKey
{
    protected final MetaTable table;
    protected final ColumnDef[] columns;
    protected final String[] referencedColumns;
    protected String name;
    protected String referencedTable;
    protected boolean enabled;

    /**
     * Slots start out null. A negative columnCount throws NegativeArraySizeException, and an index
     * outside 0..columnCount-1 makes the indexed getters and setters throw
     * ArrayIndexOutOfBoundsException.
     */
    public ForeignKey(MetaTable table, int columnCount)
    {
        this.table = table;
        this.columns = new ColumnDef[columnCount];
        this.referencedColumns = new String[columnCount];
    }

    public String getName() { return name; }
    /**
     * The count comes from the array length, so it equals the constructor's value even while slots
     * are still null.
     */
    public int getColumnCount() { return columns.length; }
    public ColumnDef getColumn(int index) { return columns[index]; }
    public String getReferencedTable() { return referencedTable; }
    public String getReferencedColumn(int index) { return referencedColumns[index]; }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setColumn(int index, ColumnDef column)
    {
        columns[index] = column;
    }

    public void setReferencedTable(String referencedTable)
    {
        this.referencedTable = referencedTable;
    }

    public void setReferencedColumn(int index, String column)
    {
        referencedColumns[index] = column;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }
}
