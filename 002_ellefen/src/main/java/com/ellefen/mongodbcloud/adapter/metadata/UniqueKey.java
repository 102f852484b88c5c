package com.ellefen.mongodbcloud.adapter.metadata;

/**
 * A key whose columns are unique in the table (the parent side of a child-table relation).
 */
public class UniqueKey extends ForeignKey
{
    protected boolean unique;

    public UniqueKey(MetaTable table, int columnCount)
    {
        super(table, columnCount);
    }

    public void setUnique(boolean unique)
    {
        this.unique = unique;
    }
}
