package com.ellefen.jdbc.lanlaren;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.TimeZone;

import com.ellefen.jdbc.rightnowbase.BaseImplConnection;
import com.ellefen.jdbc.rightnowbase.PropertyDescriptors;
import com.ellefen.lanlaren.adapter.AdapterContext;
import com.ellefen.lanlaren.sql.SqlEngine;
import com.ellefen.lanlaren.sql.persist.PersistConfig;

/**
 * Connection of a cloud driver: opens the SQL engine over the driver's adapter. The adapter sees
 * it as the connection's state (read-only).
 */
public abstract class CloudImplConnection extends BaseImplConnection implements Connection,
        AdapterContext.ConnectionInfo {
    /** The driver that made this connection. */
    public CloudDriver driver;
    protected int initialSetting;
    SqlEngine engine;
    /** The zone date-time values are shown in; null for the JVM's. */
    TimeZone clientTimeZone;
    private boolean closed;
    private boolean autoCommit = true;

    /** The properties every cloud driver takes. */
    @Override
    protected void registerProperties(PropertyDescriptors descriptors) {
        descriptors.addProperty("user", "User", null, null, true);
        descriptors.addProperty("password", "Password", null, null, true);
        descriptors.addProperty("DATABASENAME", "Catalog name", null, null, false);
        descriptors.addProperty("configoptions", "Schema mapping settings", null, null, false);
        descriptors.addProperty("createdb", "Create the metadata cache", null, null, false);
        descriptors.addProperty("disableFeatures", "Features to disable", null, null, false);
        descriptors.addProperty("persistenceInfo", "Folder of the metadata cache", null, null, false);
        descriptors.addProperty("persistenceID", "Name of the metadata cache", null, null, false);
        descriptors.addProperty("clientTimezone", "Time zone of date-time values", null, null, false);
        descriptors.addProperty("appworkarounds", "Application workarounds", null, null, false);
    }

    /** Opens the engine with the given settings and the secret (credentials) string. */
    protected void openConnection(PersistConfig config, String secret) throws SQLException {
        setReadOnlyMode(connectProps.getBoolean("readonly"));
        engine = new SqlEngine(config, this);
        engine.open(secret);
    }

    /** Makes the connection show date-time values in the given client time zone. */
    protected void applyClientTimezone(String timezone) throws SQLException {
        try {
            clientTimeZone = TimeZone.getTimeZone(ZoneId.of(timezone));
        } catch (DateTimeException e) {
            throw exceptions.createException(6098, new String[] { "clientTimezone", timezone }, "HY024");
        }
    }

    static SQLFeatureNotSupportedException notSupported() {
        return new SQLFeatureNotSupportedException("This operation is not supported.", "0A000");
    }

    void checkOpen() throws SQLException {
        if (closed)
            throw exceptions.createException(6166, null, "08003");
    }

    @Override
    public Statement createStatement() throws SQLException {
        checkOpen();
        return new CloudStatementImpl(this, null);
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        if (resultSetType != ResultSet.TYPE_FORWARD_ONLY || resultSetConcurrency != ResultSet.CONCUR_READ_ONLY)
            throw notSupported();
        return createStatement();
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        checkOpen();
        return new CloudStatementImpl(this, sql);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
            throws SQLException {
        if (resultSetType != ResultSet.TYPE_FORWARD_ONLY || resultSetConcurrency != ResultSet.CONCUR_READ_ONLY)
            throw notSupported();
        return prepareStatement(sql);
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        checkOpen();
        return (DatabaseMetaData) createMetaData();
    }

    /** Statements take effect at once: commit and rollback have nothing to do. */
    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        checkOpen();
        this.autoCommit = autoCommit;
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        return autoCommit;
    }

    @Override
    public void commit() throws SQLException {
        checkOpen();
    }

    @Override
    public void rollback() throws SQLException {
        checkOpen();
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        checkOpen();
        setReadOnlyMode(readOnly);
    }

    @Override
    public boolean isReadOnly() {
        return readOnly;
    }

    @Override
    public void close() throws SQLException {
        if (!closed) {
            closed = true;
            if (engine != null)
                engine.close();
        }
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public boolean isValid(int timeout) {
        return !closed;
    }

    @Override
    public String getCatalog() throws SQLException {
        return engine.getCatalog();
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        checkOpen();
    }

    @Override
    public String getSchema() throws SQLException {
        return engine.getSchema();
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        checkOpen();
    }

    @Override
    public int getTransactionIsolation() {
        return Connection.TRANSACTION_NONE;
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        if (level != Connection.TRANSACTION_NONE)
            throw notSupported();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return null;
    }

    @Override
    public void clearWarnings() throws SQLException {
    }

    @Override
    public int getHoldability() {
        return ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    @Override
    public String nativeSQL(String sql) {
        return sql;
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        throw new SQLClientInfoException();
    }

    @Override
    public void setClientInfo(java.util.Properties properties) throws SQLClientInfoException {
        throw new SQLClientInfoException();
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this))
            return iface.cast(this);
        throw notSupported();
    }

    // ---- not supported (answers for what the driver does not do)

    public java.sql.CallableStatement prepareCall(String a0) throws SQLException { throw notSupported(); }
    public java.sql.CallableStatement prepareCall(String a0, int a1, int a2) throws SQLException { throw notSupported(); }
    public java.util.Map<String, Class<?>> getTypeMap() throws SQLException { throw notSupported(); }
    public void setTypeMap(java.util.Map<String, Class<?>> a0) throws SQLException { throw notSupported(); }
    public void setHoldability(int a0) throws SQLException { throw notSupported(); }
    public java.sql.Savepoint setSavepoint() throws SQLException { throw notSupported(); }
    public java.sql.Savepoint setSavepoint(String a0) throws SQLException { throw notSupported(); }
    public void rollback(java.sql.Savepoint a0) throws SQLException { throw notSupported(); }
    public void releaseSavepoint(java.sql.Savepoint a0) throws SQLException { throw notSupported(); }
    public Statement createStatement(int a0, int a1, int a2) throws SQLException { throw notSupported(); }
    public PreparedStatement prepareStatement(String a0, int a1, int a2, int a3) throws SQLException { throw notSupported(); }
    public java.sql.CallableStatement prepareCall(String a0, int a1, int a2, int a3) throws SQLException { throw notSupported(); }
    public PreparedStatement prepareStatement(String a0, int a1) throws SQLException { throw notSupported(); }
    public PreparedStatement prepareStatement(String a0, int[] a1) throws SQLException { throw notSupported(); }
    public PreparedStatement prepareStatement(String a0, String[] a1) throws SQLException { throw notSupported(); }
    public java.sql.Clob createClob() throws SQLException { throw notSupported(); }
    public java.sql.Blob createBlob() throws SQLException { throw notSupported(); }
    public java.sql.NClob createNClob() throws SQLException { throw notSupported(); }
    public java.sql.SQLXML createSQLXML() throws SQLException { throw notSupported(); }
    public String getClientInfo(String a0) throws SQLException { throw notSupported(); }
    public java.util.Properties getClientInfo() throws SQLException { throw notSupported(); }
    public java.sql.Array createArrayOf(String a0, Object[] a1) throws SQLException { throw notSupported(); }
    public java.sql.Struct createStruct(String a0, Object[] a1) throws SQLException { throw notSupported(); }
    public void abort(java.util.concurrent.Executor a0) throws SQLException { throw notSupported(); }
    public void setNetworkTimeout(java.util.concurrent.Executor a0, int a1) throws SQLException { throw notSupported(); }
    public int getNetworkTimeout() throws SQLException { throw notSupported(); }
}
