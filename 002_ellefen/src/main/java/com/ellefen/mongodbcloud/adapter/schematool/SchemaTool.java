package com.ellefen.mongodbcloud.adapter.schematool;

import com.ellefen.mongodbcloud.adapter.metadata.MetaDataBase;
import com.ellefen.mongodbcloud.sql.error.ErrorFactory;

import java.util.ArrayList;

/**
 * Reads the schema of the data source: its databases, their tables and the tables' columns.
 */
public interface SchemaTool
{
    ArrayList<DatabaseInfo> getDatabases();

    ArrayList<TableDef> getTables(DatabaseInfo database);

    ArrayList<ColumnInfo> getColumns(TableDef table);

    // The members below belong to the schema tool of the engine, which this driver does not have:
    // unless an implementer answers them, they are refused.

    default CatalogInfo getCatalogs()
    {
        throw ErrorFactory.error(8005, "SchemaTool.getCatalogs");
    }

    default ArrayList<DatabaseInfo> getSchemas()
    {
        throw ErrorFactory.error(8005, "SchemaTool.getSchemas");
    }

    default ColumnInfo getTable(String databaseName, String tableName)
    {
        throw ErrorFactory.error(8005, "SchemaTool.getTable");
    }

    default void fillMetaData(MetaDataBase metaData, String name, ArrayList<DatabaseInfo> databases)
    {
        throw ErrorFactory.error(8005, "SchemaTool.fillMetaData");
    }

    default boolean refresh(boolean force)
    {
        throw ErrorFactory.error(8005, "SchemaTool.refresh");
    }
}
