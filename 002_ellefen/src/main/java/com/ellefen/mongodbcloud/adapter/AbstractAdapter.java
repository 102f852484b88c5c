package com.ellefen.mongodbcloud.adapter;

import com.ellefen.mongodbcloud.adapter.metadata.MetaDataBase;
import com.ellefen.mongodbcloud.adapter.metadata.MetaDataResult;
import com.ellefen.mongodbcloud.adapter.metadata.MetaDataSource;
import com.ellefen.mongodbcloud.adapter.metadata.TypeInfoBase;
import com.ellefen.mongodbcloud.adapter.schematool.ColumnInfo;
import com.ellefen.mongodbcloud.adapter.schematool.DatabaseInfo;
import com.ellefen.mongodbcloud.adapter.schematool.SchemaTool;
import com.ellefen.mongodbcloud.adapter.schematool.TableDef;
import com.ellefen.mongodbcloud.sql.persist.SettingsStore;

/**
 * An adapter as the engine loads it by name: the factory of its connection properties, sessions,
 * metadata and schema-tool objects.
 */
public abstract class AbstractAdapter implements Adapter, ValueConverter
{
    /** Lets the adapter set engine settings before the engine opens; the base sets none. */
    public void configure(SettingsStore settings)
    {
    }

    /** Connection properties parsed from the adapter connection string. */
    public abstract PropertySet getConnection(String profile);

    /** Session properties parsed from the session string. */
    public abstract AdapterProperties getSession(String sessionId);

    public abstract AdapterContext newStatement(AdapterEnvironment environment, AdapterProperties session, MetaDataSource resourceManager);

    public abstract MetaDataBase newMetadataQuery(MetaDataSource resourceManager, PropertySet props);

    public abstract ResultSetBase newResultSet(MetaDataResult resultSet);

    public abstract FactoryBase newFactory();

    public abstract TypeInfoBase newTypeInfo();

    public abstract boolean supportsSchemas();

    public abstract DatabaseInfo newDatabaseInfo(String catName, boolean upperCase);

    public abstract TableDef newTableDef(String tableName, DatabaseInfo database, SchemaTool tool, boolean virtualItem);

    public abstract ColumnInfo newColumnInfo(String columnName, String originalName, boolean upperCase);
}
