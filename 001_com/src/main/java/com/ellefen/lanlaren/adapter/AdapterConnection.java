/*
 * Abstract base of an adapter's connection: subclasses implement opening, queries, commands,
 * batches, table changes, metadata output and limits, while the base holds the context and
 * metadata root fixed at construction and supplies shared helpers. getStatement and
 * getConnectionInfo pass straight through to the context, and the logging helpers write to one
 * package-named logger.
 */
package com.ellefen.lanlaren.adapter;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.ellefen.lanlaren.adapter.metadata.MetaDataColumn;
import com.ellefen.lanlaren.adapter.metadata.MetaDataContainer;
import com.ellefen.lanlaren.adapter.metadata.MetaDataFieldBase;
import com.ellefen.lanlaren.adapter.metadata.MetaDataRequest;
import com.ellefen.lanlaren.adapter.metadata.MetaDataRoot;
import com.ellefen.lanlaren.adapter.metadata.MetaDataSource;
import com.ellefen.lanlaren.adapter.metadata.TableMetadata;
import com.ellefen.lanlaren.adapter.query.Clause;
import com.ellefen.lanlaren.adapter.query.QueryNode;
import com.ellefen.lanlaren.adapter.schematool.SchemaOptions;
import com.ellefen.lanlaren.error.AdapterException;

/**
 * One connection of an adapter to its data source, as the engine drives it: open, queries,
 * commands, batches, metadata and limits.
 */
public abstract class AdapterConnection {
    /**
     * Logger.getLogger returns the same logger for one name, so every connection, of any subclass,
     * logs to this single logger.
     */
    protected final Logger logger = Logger.getLogger("com.ellefen.lanlaren.adapter");
    protected final AdapterContext context;
    protected final MetaDataRoot metadata;

    protected AdapterConnection(AdapterContext context, MetaDataRoot metadata) {
        this.context = context;
        this.metadata = metadata;
    }

    /**
     * Takes the schema-mapping settings, of the type AdapterRoot.openConnection parses from a
     * settings string.
     */
    public abstract void open(BaseSettings settings) throws AdapterException;

    public abstract void close() throws AdapterException;

    public abstract AdapterRoot getSessionFactory();

    /**
     * Returns the session properties, of the type AdapterRoot.openSession builds and
     * AdapterRoot.createQuery receives.
     */
    public abstract RightNowSession getProperties();

    public abstract RowReader executeQuery(QueryNode query, long changedSince, boolean trace) throws AdapterException;

    public abstract boolean isSimpleQuery(QueryNode query) throws AdapterException;

    public abstract String toRoql(QueryNode node) throws AdapterException;

    public abstract CommandResult executeCommand(MetaDataContainer command, MetaDataFieldBase[] columns, Object[] args)
            throws AdapterException;

    public abstract MetaDataContainer[] getCommands() throws AdapterException;

    public abstract void releaseCommand(MetaDataContainer command) throws AdapterException;

    /**
     * The batch's rows are the arrays in batch.rows, as logBatchRows indexes them.
     */
    public abstract int executeBatch(WriteBatch batch) throws AdapterException;

    public abstract void writeMetadata(MetaDataSource source, ArrayList<SchemaOptions> tableOptions,
            BaseSettings settings, OutputStream out) throws AdapterException;

    public abstract int getCallCount();

    public abstract void setCallCount(int value);

    public abstract int getRowLimit();

    public abstract int getMaxCursors();

    public abstract int getBatchLimit(int batchLimit);

    public abstract HashMap<String, Integer> createTable(TableSpec table) throws AdapterException;

    public abstract HashMap<String, Integer> dropTable(MetaDataRequest request, boolean useUnload)
            throws AdapterException;

    public abstract HashMap<String, Integer> alterTable(MetaDataRequest request, BaseAdapter adapter,
            int modifiedTables) throws AdapterException;

    public abstract HashMap<String, Integer> alterTable(MetaDataColumn column) throws AdapterException;

    public abstract HashMap<String, Integer> alterTable(MetaDataRequest request, MetaDataColumn column,
            TableMetadata tableInfo) throws AdapterException;

    public abstract long getServerTime() throws AdapterException;

    public abstract RowReader getChangedRows(MetaDataRequest request, Clause qualifier, long changedSince)
            throws AdapterException;

    public abstract String getApiVersion();

    public abstract String getEndpoint();

    public abstract String getCurrentUseTarget();

    public abstract void setUseTarget(String useTarget) throws AdapterException;

    public abstract int getMaxRowsLimit(int maxRows) throws AdapterException;

    public abstract TableCommand getSettingsFor(TableCommand.Kind kind) throws AdapterException;

    /**
     * Returns this object itself, not a copy or wrapper.
     */
    public AdapterConnection getConnection() {
        return this;
    }

    /**
     * Asks the context on each call and caches nothing, so the result follows whichever statement
     * the context reports at that moment.
     */
    public AdapterContext.StatementInfo getStatement() {
        return context.getStatement();
    }

    public AdapterContext.ConnectionInfo getConnectionInfo() {
        return context.getConnectionInfo();
    }

    /** Nothing to load here; an adapter whose client library loads late overrides this. */
    protected void ensureDriverLoaded() throws AdapterException {
    }

    /** Logs an error, or a notice (SQLSTATE class 01) at INFO. */
    protected void logError(AdapterException e) {
        String state = e.getSqlState();
        // A null state counts as an error: 01000 logs at INFO, HY000 at WARNING. The isLoggable
        // check skips building the [state][code] message when that level is off.
        Level level = state != null && state.startsWith("01") ? Level.INFO : Level.WARNING;
        if (logger.isLoggable(level))
            logger.log(level, "[" + state + "][" + e.getErrorCode() + "] " + e.getMessage());
    }

    /** Logs the rows of a batch slice at FINEST. */
    protected void logBatchRows(WriteBatch batch, int start, int count) {
        // Stops at the slice end or the last row, whichever comes first: start 8 and count 5 over
        // 10 rows logs rows 8 and 9. A negative start throws ArrayIndexOutOfBoundsException.
        for (int i = start; i < start + count && i < batch.rows.length; i++)
            logger.finest("batch row " + i + ": " + Arrays.toString(batch.rows[i]));
    }
}
