package com.ellefen.mongodbcloud.adapter.metadata;

import java.util.ArrayList;

/**
 * Metadata of one package (a database of the data source): its tables.
 */
public abstract class TableList extends MetaObject
{
    protected final MetaDataBase metaData;
    protected ArrayList<MetaTable> tables = new ArrayList<MetaTable>();
    /** True once the tables are in place. */
    protected boolean loaded;

    protected TableList(MetaDataBase metaData)
    {
        this.metaData = metaData;
    }

    /** Creates an empty table of this package. */
    protected abstract MetaTable createTable();

    public MetaDataBase getMetaData()
    {
        return metaData;
    }

    public int getTableCount()
    {
        return tables.size();
    }

    public MetaTable getTable(int index)
    {
        return tables.get(index);
    }

    /** The table of that name (exact match), or null. */
    public MetaTable findTable(String tableName)
    {
        for (MetaTable table : tables)
        {
            if (table.getName() != null && table.getName().equals(tableName))
                return table;
        }
        return null;
    }

    public void setTables(ArrayList<MetaTable> tables)
    {
        this.tables = tables;
    }
}
