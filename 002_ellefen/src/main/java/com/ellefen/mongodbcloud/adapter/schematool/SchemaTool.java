package com.ellefen.mongodbcloud.adapter.schematool;

import com.ellefen.mongodbcloud.adapter.metadata.MetaDataBase;

import java.util.ArrayList;

/**
 * Reads the schema of the data source: its databases, their tables and the tables' columns.
 */
public interface SchemaTool
{
    ArrayList<DatabaseInfo> getDatabases();

    ArrayList<TableDef> getTables(DatabaseInfo database);

    ArrayList<ColumnInfo> getColumns(TableDef table);

    // The members below belong to the schema tool of the engine (a later issue).

    default CatalogInfo getCatalogs()
    {
        throw new UnsupportedOperationException("SchemaTool.getCatalogs");
    }

    default ArrayList<DatabaseInfo> getSchemas()
    {
        throw new UnsupportedOperationException("SchemaTool.getSchemas");
    }

    default ColumnInfo getTable(String databaseName, String tableName)
    {
        throw new UnsupportedOperationException("SchemaTool.getTable");
    }

    default void fillMetaData(MetaDataBase metaData, String name, ArrayList<DatabaseInfo> databases)
    {
        throw new UnsupportedOperationException("SchemaTool.fillMetaData");
    }

    default boolean refresh(boolean force)
    {
        throw new UnsupportedOperationException("SchemaTool.refresh");
    }
}
