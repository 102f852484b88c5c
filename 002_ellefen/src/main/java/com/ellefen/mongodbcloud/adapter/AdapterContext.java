/*
 * Abstract session of one adapter, built from an AdapterEnvironment and a MetaDataSource; every
 * operation is an abstract method a concrete adapter supplies. The constructor is the only code
 * with a body. It copies the logger and metadata loader out of the environment into final fields
 * that subclasses share. The other methods fall into groups: session lifecycle, query push-down,
 * running queries, scans and commands, DDL, statement options, and schema discovery.
 */
package com.ellefen.mongodbcloud.adapter;

import com.ellefen.mongodbcloud.adapter.metadata.ColumnMetadata;
import com.ellefen.mongodbcloud.adapter.metadata.MetaCommand;
import com.ellefen.mongodbcloud.adapter.metadata.MetaDataBase;
import com.ellefen.mongodbcloud.adapter.metadata.MetaDataSource;
import com.ellefen.mongodbcloud.adapter.metadata.MetaFlags;
import com.ellefen.mongodbcloud.adapter.metadata.MetaLoader;
import com.ellefen.mongodbcloud.adapter.metadata.MetaParam;
import com.ellefen.mongodbcloud.adapter.metadata.NameMapper;
import com.ellefen.mongodbcloud.adapter.metadata.TableMetadata;
import com.ellefen.mongodbcloud.adapter.query.Query;
import com.ellefen.mongodbcloud.adapter.query.QueryExpression;
import com.ellefen.mongodbcloud.adapter.schematool.CatalogInfo;
import com.ellefen.mongodbcloud.adapter.schematool.ColumnInfo;
import com.ellefen.mongodbcloud.adapter.schematool.DatabaseInfo;
import com.ellefen.mongodbcloud.sql.lib.LogFormatter;
import com.ellefen.mongodbcloud.sql.lib.OrderByList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

/**
 * A session of an adapter: the engine opens it, pushes the parts of each query down to it, runs
 * queries, writes and commands through it, and discovers the schema with it.
 */
public abstract class AdapterContext
{
    /**
     * Copied from the environment in the constructor, like metaLoader, so subclasses reach both
     * without going back through environment.
     */
    protected final Logger logger;
    protected final AdapterEnvironment environment;
    protected final MetaLoader metaLoader;
    protected final MetaDataSource metaSource;
    /** True while the session may be used. */
    protected boolean enabled;

    /**
     * The environment must already provide a logger and a metadata loader, since both are read
     * here. enabled is not set, so a new session starts with it false until a subclass sets it.
     */
    protected AdapterContext(AdapterEnvironment environment, MetaDataSource metaSource)
    {
        this.environment = environment;
        this.metaSource = metaSource;
        this.logger = environment.getLogger();
        this.metaLoader = environment.getMetaLoader();
    }

    // Session

    public abstract void open(SessionProperties props);

    public abstract boolean checkAuthentication(boolean allowFailure);

    public abstract void close();

    public abstract ValueConverter getValueConverter();

    public abstract OptionSource getOptionSource();

    public abstract String getCatalogName();

    public abstract String getDefaultSchema();

    public abstract StringBuilder getStringBuilder();

    public abstract LogFormatter getLogFormatter();

    public abstract int getTraceLevel();

    // Push-down of a query; each returns true when the adapter takes the part.

    public abstract boolean executeSingleQuery(Query query, QueryExpression expression);

    public abstract boolean executeBatchQuery(Query query, QueryExpression[] expressions);

    public abstract boolean executeBatchWrite(Query query, QueryExpression[] expressions);

    public abstract boolean executeUpdateQuery(Query query, QueryExpression[] expressions, QueryExpression expression);

    public abstract boolean isSimpleSelect(Query query);

    public abstract boolean setSortOrder(Query query, OrderByList sortOrder);

    /**
     * offset and limit are int here, while scanTable's skipCount, getRowCount and getTotalSize use
     * long.
     */
    public abstract void setRange(Query query, int offset, int limit);

    public abstract boolean isSingleStatement(Query query);

    public abstract String getNativeSql(Query query);

    // Running

    public abstract ResultReader executeQuery(Query query, long fetchSize, boolean flag);

    public abstract ResultReader scanTable(TableMetadata table, QueryExpression expression, long skipCount);

    public abstract long getRowCount(TableMetadata table);

    public abstract long getTotalSize();

    public abstract int executeUpdate(Command command);

    public abstract CommandRowSet executeCommand(MetaCommand command, MetaParam[] params, Object[] values);

    /** The commands executeCommand runs: CALL names them, DatabaseMetaData.getProcedures lists them. */
    public abstract MetaCommand[] getCommands();

    public abstract MetaCommand[] getFunctions();

    public abstract void prepareCommand(MetaCommand command);

    public abstract AdapterStatement createStatement(AdapterStatement.Option option);

    // DDL

    public abstract HashMap<String, Integer> createObject(NameMapper nameMapper);

    public abstract HashMap<String, Integer> dropTable(TableMetadata table, boolean checkExistance);

    public abstract HashMap<String, Integer> createTable(TableMetadata table, ObjectDefinition definition, int options);

    public abstract HashMap<String, Integer> defineColumn(ColumnMetadata column);

    public abstract HashMap<String, Integer> alterColumn(TableMetadata table, ColumnMetadata column, MetaFlags flags);

    // Statement options

    public abstract int getMaxRowsOption();

    /**
     * Each setter in this group pairs with the getter just above it; getFetchDirection,
     * getMaxFieldSize and getOptionValue have no setter here.
     */
    public abstract void setMaxRowsOption(int maxRowsOption);

    public abstract int getFetchDirection();

    public abstract int getMaxFieldSize();

    public abstract long getSizeLimit();

    public abstract void setSizeLimit(long sizeLimit);

    public abstract int getQueryTimeoutSeconds();

    public abstract void setQueryTimeoutSeconds(int queryTimeoutSeconds);

    public abstract int getFetchLimit();

    public abstract void setFetchLimit(int fetchLimit);

    public abstract int getPageSize();

    public abstract void setPageSize(int pageSize);

    public abstract int getOptionValue(int index);

    // Schema discovery

    public abstract CatalogInfo getCatalogInfo();

    /**
     * The ArrayList returned here is the type saveNativeMetaData takes as cats, whereas
     * getNormalizedDatabases returns a plain List.
     */
    public abstract ArrayList<DatabaseInfo> getConfiguredDatabases();

    public abstract List<DatabaseInfo> getNormalizedDatabases();

    public abstract ColumnInfo newColumnInfo(String name, String originalName);

    /**
     * The only method here that declares a checked exception, so callers must handle the
     * IOException.
     */
    public abstract void saveNativeMetaData(MetaDataBase metaData, String fileName, ArrayList<DatabaseInfo> cats) throws IOException;
}
