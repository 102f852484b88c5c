package com.ellefen.jdbc.lanlaren;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;

import com.ellefen.lanlaren.sql.SqlEngine;

/**
 * Statement and prepared statement of a cloud connection: runs SQL through the connection's
 * engine. A prepared statement parses its SQL once and binds the parameter values at each run.
 */
public class CloudStatementImpl implements PreparedStatement {
    private final CloudImplConnection connection;
    private final net.sf.jsqlparser.statement.Statement prepared;
    private Object[] params = new Object[0];
    private int maxRows;
    private int fetchSize;
    private CloudResultSet resultSet;
    private int updateCount = -1;
    private boolean closed;

    CloudStatementImpl(CloudImplConnection connection, String sql) throws SQLException {
        this.connection = connection;
        this.prepared = sql == null ? null : connection.engine.parse(sql);
    }

    private void checkOpen() throws SQLException {
        if (closed)
            throw connection.exceptions.createException(6200, new String[] { "statement" }, "HY010");
        connection.checkOpen();
    }

    /** Runs a statement; true when it gave a result set. */
    private boolean run(net.sf.jsqlparser.statement.Statement statement) throws SQLException {
        checkOpen();
        if (resultSet != null)
            resultSet.close();
        resultSet = null;
        SqlEngine.Result result = connection.engine.execute(statement, params, maxRows);
        updateCount = result.updateCount;
        if (result.columns != null)
            resultSet = new CloudResultSet(this, result);
        return resultSet != null;
    }

    private net.sf.jsqlparser.statement.Statement parse(String sql) throws SQLException {
        checkOpen();
        if (prepared != null)
            throw connection.exceptions.createException(6201, null, "HY000");
        return connection.engine.parse(sql);
    }

    private ResultSet query(net.sf.jsqlparser.statement.Statement statement) throws SQLException {
        if (!run(statement))
            throw connection.exceptions.createException(6202, null, "07000");
        return resultSet;
    }

    private int update(net.sf.jsqlparser.statement.Statement statement) throws SQLException {
        if (run(statement)) {
            resultSet.close();
            resultSet = null;
            throw connection.exceptions.createException(6203, null, "07000");
        }
        return updateCount;
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        return query(parse(sql));
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        return query(prepared);
    }

    @Override
    public int executeUpdate(String sql) throws SQLException {
        return update(parse(sql));
    }

    @Override
    public int executeUpdate() throws SQLException {
        return update(prepared);
    }

    @Override
    public boolean execute(String sql) throws SQLException {
        return run(parse(sql));
    }

    @Override
    public boolean execute() throws SQLException {
        return run(prepared);
    }

    @Override
    public ResultSet getResultSet() {
        return resultSet;
    }

    @Override
    public int getUpdateCount() {
        return resultSet != null ? -1 : updateCount;
    }

    @Override
    public boolean getMoreResults() throws SQLException {
        if (resultSet != null)
            resultSet.close();
        resultSet = null;
        updateCount = -1;
        return false;
    }

    @Override
    public void setMaxRows(int max) throws SQLException {
        checkOpen();
        if (max < 0)
            throw connection.exceptions.createException(6098, new String[] { "maxRows", String.valueOf(max) }, "HY024");
        maxRows = max;
    }

    @Override
    public int getMaxRows() {
        return maxRows;
    }

    /** A hint only: the adapter pages with its own fetch size. */
    @Override
    public void setFetchSize(int rows) throws SQLException {
        checkOpen();
        fetchSize = rows;
    }

    @Override
    public int getFetchSize() {
        return fetchSize;
    }

    @Override
    public void setQueryTimeout(int seconds) throws SQLException {
        if (seconds != 0)
            throw CloudImplConnection.notSupported();
    }

    @Override
    public int getQueryTimeout() {
        return 0;
    }

    @Override
    public void setEscapeProcessing(boolean enable) throws SQLException {
        if (enable)
            throw CloudImplConnection.notSupported();
    }

    @Override
    public void close() throws SQLException {
        if (!closed) {
            closed = true;
            if (resultSet != null)
                resultSet.close();
        }
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

    CloudImplConnection getCloudConnection() {
        return connection;
    }

    @Override
    public SQLWarning getWarnings() {
        return null;
    }

    @Override
    public void clearWarnings() {
    }

    @Override
    public int getResultSetType() {
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    @Override
    public int getResultSetConcurrency() {
        return ResultSet.CONCUR_READ_ONLY;
    }

    @Override
    public int getResultSetHoldability() {
        return ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    @Override
    public boolean isPoolable() {
        return false;
    }

    @Override
    public void setPoolable(boolean poolable) throws SQLException {
        if (poolable)
            throw CloudImplConnection.notSupported();
    }

    @Override
    public void closeOnCompletion() throws SQLException {
        throw CloudImplConnection.notSupported();
    }

    @Override
    public boolean isCloseOnCompletion() {
        return false;
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this))
            return iface.cast(this);
        throw CloudImplConnection.notSupported();
    }

    // ---- parameters

    private void set(int index, Object value) throws SQLException {
        checkOpen();
        if (prepared == null || index < 1)
            throw connection.exceptions.createException(6204, new String[] { String.valueOf(index) }, "07009");
        if (index > params.length)
            params = Arrays.copyOf(params, index);
        params[index - 1] = value == null ? SqlEngine.NULL : value;
    }

    @Override
    public void clearParameters() {
        params = new Object[0];
    }

    @Override
    public void setNull(int index, int sqlType) throws SQLException {
        set(index, null);
    }

    @Override
    public void setBoolean(int index, boolean x) throws SQLException {
        set(index, x);
    }

    @Override
    public void setInt(int index, int x) throws SQLException {
        set(index, x);
    }

    @Override
    public void setLong(int index, long x) throws SQLException {
        set(index, x);
    }

    @Override
    public void setDouble(int index, double x) throws SQLException {
        set(index, x);
    }

    @Override
    public void setBigDecimal(int index, BigDecimal x) throws SQLException {
        set(index, x);
    }

    @Override
    public void setString(int index, String x) throws SQLException {
        set(index, x);
    }

    @Override
    public void setDate(int index, Date x) throws SQLException {
        set(index, x);
    }

    @Override
    public void setTime(int index, Time x) throws SQLException {
        set(index, x);
    }

    @Override
    public void setTimestamp(int index, Timestamp x) throws SQLException {
        set(index, x);
    }

    @Override
    public void setObject(int index, Object x) throws SQLException {
        set(index, x);
    }

    static SQLFeatureNotSupportedException notSupported() {
        return CloudImplConnection.notSupported();
    }

    // ---- not supported (answers for what the driver does not do)

    public void setByte(int a0, byte a1) throws SQLException { throw notSupported(); }
    public void setShort(int a0, short a1) throws SQLException { throw notSupported(); }
    public void setFloat(int a0, float a1) throws SQLException { throw notSupported(); }
    public void setBytes(int a0, byte[] a1) throws SQLException { throw notSupported(); }
    public void setAsciiStream(int a0, java.io.InputStream a1, int a2) throws SQLException { throw notSupported(); }
    public void setUnicodeStream(int a0, java.io.InputStream a1, int a2) throws SQLException { throw notSupported(); }
    public void setBinaryStream(int a0, java.io.InputStream a1, int a2) throws SQLException { throw notSupported(); }
    public void setObject(int a0, Object a1, int a2) throws SQLException { throw notSupported(); }
    public void addBatch() throws SQLException { throw notSupported(); }
    public void setCharacterStream(int a0, java.io.Reader a1, int a2) throws SQLException { throw notSupported(); }
    public void setRef(int a0, java.sql.Ref a1) throws SQLException { throw notSupported(); }
    public void setBlob(int a0, java.sql.Blob a1) throws SQLException { throw notSupported(); }
    public void setClob(int a0, java.sql.Clob a1) throws SQLException { throw notSupported(); }
    public void setArray(int a0, java.sql.Array a1) throws SQLException { throw notSupported(); }
    public java.sql.ResultSetMetaData getMetaData() throws SQLException { throw notSupported(); }
    public void setDate(int a0, Date a1, java.util.Calendar a2) throws SQLException { throw notSupported(); }
    public void setTime(int a0, Time a1, java.util.Calendar a2) throws SQLException { throw notSupported(); }
    public void setTimestamp(int a0, Timestamp a1, java.util.Calendar a2) throws SQLException { throw notSupported(); }
    public void setNull(int a0, int a1, String a2) throws SQLException { throw notSupported(); }
    public void setURL(int a0, java.net.URL a1) throws SQLException { throw notSupported(); }
    public java.sql.ParameterMetaData getParameterMetaData() throws SQLException { throw notSupported(); }
    public void setRowId(int a0, java.sql.RowId a1) throws SQLException { throw notSupported(); }
    public void setNString(int a0, String a1) throws SQLException { throw notSupported(); }
    public void setNCharacterStream(int a0, java.io.Reader a1, long a2) throws SQLException { throw notSupported(); }
    public void setNClob(int a0, java.sql.NClob a1) throws SQLException { throw notSupported(); }
    public void setClob(int a0, java.io.Reader a1, long a2) throws SQLException { throw notSupported(); }
    public void setBlob(int a0, java.io.InputStream a1, long a2) throws SQLException { throw notSupported(); }
    public void setNClob(int a0, java.io.Reader a1, long a2) throws SQLException { throw notSupported(); }
    public void setSQLXML(int a0, java.sql.SQLXML a1) throws SQLException { throw notSupported(); }
    public void setObject(int a0, Object a1, int a2, int a3) throws SQLException { throw notSupported(); }
    public void setAsciiStream(int a0, java.io.InputStream a1, long a2) throws SQLException { throw notSupported(); }
    public void setBinaryStream(int a0, java.io.InputStream a1, long a2) throws SQLException { throw notSupported(); }
    public void setCharacterStream(int a0, java.io.Reader a1, long a2) throws SQLException { throw notSupported(); }
    public void setAsciiStream(int a0, java.io.InputStream a1) throws SQLException { throw notSupported(); }
    public void setBinaryStream(int a0, java.io.InputStream a1) throws SQLException { throw notSupported(); }
    public void setCharacterStream(int a0, java.io.Reader a1) throws SQLException { throw notSupported(); }
    public void setNCharacterStream(int a0, java.io.Reader a1) throws SQLException { throw notSupported(); }
    public void setClob(int a0, java.io.Reader a1) throws SQLException { throw notSupported(); }
    public void setBlob(int a0, java.io.InputStream a1) throws SQLException { throw notSupported(); }
    public void setNClob(int a0, java.io.Reader a1) throws SQLException { throw notSupported(); }
    public int getMaxFieldSize() throws SQLException { throw notSupported(); }
    public void setMaxFieldSize(int a0) throws SQLException { throw notSupported(); }
    public void cancel() throws SQLException { throw notSupported(); }
    public void setCursorName(String a0) throws SQLException { throw notSupported(); }
    public void setFetchDirection(int a0) throws SQLException { throw notSupported(); }
    public int getFetchDirection() throws SQLException { throw notSupported(); }
    public void addBatch(String a0) throws SQLException { throw notSupported(); }
    public void clearBatch() throws SQLException { throw notSupported(); }
    public int[] executeBatch() throws SQLException { throw notSupported(); }
    public boolean getMoreResults(int a0) throws SQLException { throw notSupported(); }
    public ResultSet getGeneratedKeys() throws SQLException { throw notSupported(); }
    public int executeUpdate(String a0, int a1) throws SQLException { throw notSupported(); }
    public int executeUpdate(String a0, int[] a1) throws SQLException { throw notSupported(); }
    public int executeUpdate(String a0, String[] a1) throws SQLException { throw notSupported(); }
    public boolean execute(String a0, int a1) throws SQLException { throw notSupported(); }
    public boolean execute(String a0, int[] a1) throws SQLException { throw notSupported(); }
    public boolean execute(String a0, String[] a1) throws SQLException { throw notSupported(); }
}
