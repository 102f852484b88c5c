/*
 * Presents an engine result to JDBC callers as a forward-only, read-only cursor. next pulls one
 * row array at a time from result.rows and keeps it as the current row. Every typed getter reads a
 * cell through getObject, which checks the column index and the current row and records wasNull.
 * Numeric getters convert through number and date getters through date; failures become
 * SQLExceptions from the connection's exception factory, with a SQLState chosen in error.
 * Label-based getters turn the label into an index with findColumn and delegate, and any read
 * before the first next, or after next has returned false, throws.
 */
package com.ellefen.jdbc.lanlaren;

import static com.ellefen.jdbc.lanlaren.CloudImplConnection.notSupported;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import com.ellefen.lanlaren.sql.SqlEngine;

/**
 * Forward-only, read-only result set over the rows of an engine result; values convert on read.
 */
public class CloudResultSet implements ResultSet {
    /**
     * Supplies the exception factory for every error raised here and the client time zone that
     * getString uses to format timestamps.
     */
    private final CloudImplConnection connection;
    /**
     * Returned unchanged by getStatement; nothing else in the class uses it.
     */
    private final Statement statement;
    /**
     * Source of both the column descriptions, whose length bounds every column index, and the row
     * cursor that next advances and close releases.
     */
    private final SqlEngine.Result result;
    /**
     * Current row as pulled from result.rows: null before the first next and after next has
     * returned false, and getObject reports that as message 6207.
     */
    private Object[] row;
    /**
     * Null flag of the last cell read. Only getObject sets it, and every typed getter reads
     * through getObject, so it always reflects the most recent getter call.
     */
    private boolean wasNull;
    /**
     * Set once by close; next refuses to advance once it is set.
     */
    private boolean closed;

    /**
     * Keeps the engine result as given; no rows are read here, and the first one is pulled by the
     * first call to next.
     */
    public CloudResultSet(CloudImplConnection connection, Statement statement, SqlEngine.Result result) {
        this.connection = connection;
        this.statement = statement;
        this.result = result;
    }

    /**
     * Builds an SQLException through the connection's factory and picks the SQLState from the
     * message number as used below: 6206 (unknown label) gives 42S22, 6208 (failed conversion)
     * gives 22018 and 6205 (column index out of range) gives 07009. Every other number, such as
     * 6200 for a closed set or 6207 for no current row, gives 24000, so a new message number lands
     * in 24000 unless a branch is added here.
     */
    private SQLException error(int code, String... params) {
        return connection.exceptions.createException(code, params, code == 6206 ? "42S22" : code == 6208 ? "22018"
                : code == 6205 ? "07009" : "24000");
    }

    @Override
    public boolean next() throws SQLException {
        // A closed set refuses to advance, and the parameter names the closed object in the
        // message text.
        if (closed)
            throw error(6200, "result set");
        // A null return from the engine cursor marks the end of the rows.
        row = result.rows.next();
        // Releases the engine rows as soon as they run out, so a caller that reads to the end
        // frees them even without calling close.
        if (row == null)
            result.rows.close();
        return row != null;
    }

    @Override
    public void close() throws SQLException {
        // The guard makes close idempotent: a second call does not reach result.rows.close again.
        if (!closed) {
            closed = true;
            result.rows.close();
        }
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public boolean wasNull() {
        return wasNull;
    }

    @Override
    public Object getObject(int column) throws SQLException {
        // The index is 1-based per JDBC and is checked before the row, so a bad index reports 6205
        // even when there is no current row. For a three-column result, 0 and 4 fail while 1 to 3
        // pass.
        if (column < 1 || column > result.columns.length)
            throw error(6205, String.valueOf(column));
        // No current row: either next was never called or it has already returned false.
        if (row == null)
            throw error(6207);
        // Shifts from the 1-based JDBC index to the 0-based row array, so column 1 reads row[0].
        Object value = row[column - 1];
        wasNull = value == null;
        return value;
    }

    @Override
    public int findColumn(String label) throws SQLException {
        // Linear, case-insensitive scan that returns a 1-based index, and with duplicate labels
        // the first match wins. For labels ID, name and Id, the label id resolves to 1.
        for (int i = 0; i < result.columns.length; i++)
            if (result.columns[i].label.equalsIgnoreCase(label))
                return i + 1;
        // A label that matches no column throws 6206 with the label as its parameter.
        throw error(6206, label);
    }

    /**
     * Reads a cell as a Number for the numeric getters. SQL NULL stays null so that callers can
     * map it to zero, and the type argument only names the target type in the conversion error.
     */
    private Number number(int column, String type) throws SQLException {
        Object v = getObject(column);
        try {
            // Numbers pass through unchanged and keep their own class; callers narrow them with
            // the Number methods, which set the wrapping and truncation rules.
            if (v == null || v instanceof Number)
                return (Number) v;
            // Booleans map to 1 and 0, so getInt on a true cell gives 1 and getDouble gives 1.0.
            if (v instanceof Boolean)
                return (Boolean) v ? 1 : 0;
            // Strings are trimmed and parsed as BigDecimal, so " 42 " becomes 42 and "1e3" becomes
            // 1E+3; text that does not parse falls through to the error below.
            if (v instanceof String)
                return new BigDecimal(((String) v).trim());
        } catch (NumberFormatException e) {
            // not a number
        }
        // Reached for any other value class, such as a byte array or a date, and for text that
        // does not parse; the error carries the value's text and the requested type name.
        throw error(6208, String.valueOf(v), type);
    }

    @Override
    public String getString(int column) throws SQLException {
        Object v = getObject(column);
        // Binary values render as lowercase hex with two digits per byte, so bytes 0x0A and 0xFF
        // give "0aff"; %02x prints a negative byte as its unsigned value.
        if (v instanceof byte[]) {
            StringBuilder hex = new StringBuilder();
            for (byte b : (byte[]) v)
                hex.append(String.format("%02x", b));
            return hex.toString();
        }
        // When the connection has a client time zone, a timestamp is printed in that zone at
        // millisecond precision, so any digits beyond milliseconds are dropped. Without a zone it
        // falls through to Timestamp.toString, which uses the JVM's default zone and keeps the
        // full fraction.
        if (v instanceof Timestamp && connection.clientTimeZone != null) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            format.setTimeZone(connection.clientTimeZone);
            return format.format(v);
        }
        // Every other value, numbers and booleans included, uses its own toString, and SQL NULL
        // gives null.
        return v == null ? null : v.toString();
    }

    @Override
    public boolean getBoolean(int column) throws SQLException {
        Object v = getObject(column);
        if (v instanceof Boolean)
            return (Boolean) v;
        // Only the words true and false, in any letter case, are read as text. Other strings such
        // as "yes" go on to number and throw 6208 there unless they are numeric.
        if (v instanceof String && ((String) v).matches("(?i)true|false"))
            return Boolean.parseBoolean((String) v);
        // Anything else is read as a number and is true when nonzero: "0.0" gives false, 2 gives
        // true and NULL gives false.
        Number n = number(column, "BOOLEAN");
        return n != null && n.doubleValue() != 0;
    }

    @Override
    public byte getByte(int column) throws SQLException {
        // NULL reads as 0, and wasNull tells it apart from a stored zero. Narrowing wraps or
        // truncates through byteValue, so 300 becomes 44 and the text "3.9" becomes 3.
        Number n = number(column, "TINYINT");
        return n == null ? 0 : n.byteValue();
    }

    @Override
    public short getShort(int column) throws SQLException {
        // Same rules as getByte: NULL gives 0 and shortValue wraps, so 40000 becomes -25536.
        Number n = number(column, "SMALLINT");
        return n == null ? 0 : n.shortValue();
    }

    @Override
    public int getInt(int column) throws SQLException {
        // intValue drops the fraction toward zero, so -2.7 gives -2.
        Number n = number(column, "INTEGER");
        return n == null ? 0 : n.intValue();
    }

    @Override
    public long getLong(int column) throws SQLException {
        // A Double beyond the long range is clamped by longValue, while a BigDecimal parsed from
        // text keeps only its low 64 bits.
        Number n = number(column, "BIGINT");
        return n == null ? 0 : n.longValue();
    }

    @Override
    public float getFloat(int column) throws SQLException {
        // Decimal text is parsed exactly and then rounded to the nearest float by floatValue.
        Number n = number(column, "REAL");
        return n == null ? 0 : n.floatValue();
    }

    @Override
    public double getDouble(int column) throws SQLException {
        // Every Number class that number can return converts through doubleValue, and NULL gives
        // 0.
        Number n = number(column, "DOUBLE");
        return n == null ? 0 : n.doubleValue();
    }

    @Override
    public BigDecimal getBigDecimal(int column) throws SQLException {
        // Unlike the primitive getters, NULL returns null here. An existing BigDecimal passes
        // through, and any other Number goes through its decimal text, so the Double 0.1 becomes
        // exactly 0.1 rather than its binary expansion and true becomes 1.
        Number n = number(column, "DECIMAL");
        return n == null || n instanceof BigDecimal ? (BigDecimal) n : new BigDecimal(n.toString());
    }

    @Override
    public byte[] getBytes(int column) throws SQLException {
        Object v = getObject(column);
        // NULL returns null, and a byte array comes back as the array held in the current row.
        if (v == null || v instanceof byte[])
            return (byte[]) v;
        // Text is encoded as UTF-8, so "é" gives two bytes; this is not the inverse of getString,
        // which renders binary values as hex.
        if (v instanceof String)
            return ((String) v).getBytes(StandardCharsets.UTF_8);
        // Any other value class, a number or a date for example, throws 6208 with target BINARY.
        throw error(6208, String.valueOf(v), "BINARY");
    }

    /**
     * Shared by the three date getters: any java.util.Date subclass is returned as is, text is
     * parsed, and anything else throws 6208 naming the requested type.
     */
    private java.util.Date date(int column, String type) throws SQLException {
        Object v = getObject(column);
        try {
            if (v == null || v instanceof java.util.Date)
                return (java.util.Date) v;
            // Text goes to Timestamp.valueOf, which expects yyyy-[m]m-[d]d hh:mm:ss[.f...] in the
            // JVM's default zone; a 10-character date-only text gets midnight appended first. A
            // time-only text such as 12:30:00 has 8 characters, is not padded and fails.
            if (v instanceof String)
                return Timestamp.valueOf(((String) v).length() == 10 ? v + " 00:00:00" : (String) v);
        } catch (IllegalArgumentException e) {
            // not a date
        }
        throw error(6208, String.valueOf(v), type);
    }

    @Override
    public Date getDate(int column) throws SQLException {
        java.util.Date d = date(column, "DATE");
        // A java.sql.Date passes through. Any other Date, a Timestamp included, is rewrapped from
        // its millisecond value, which keeps the time of day rather than cutting it to midnight.
        return d == null || d instanceof Date ? (Date) d : new Date(d.getTime());
    }

    @Override
    public Time getTime(int column) throws SQLException {
        java.util.Date d = date(column, "TIME");
        // Always builds a new Time from the millisecond value, date part included; because text
        // must carry a date to parse, a time-only string fails in date.
        return d == null ? null : new Time(d.getTime());
    }

    @Override
    public Timestamp getTimestamp(int column) throws SQLException {
        java.util.Date d = date(column, "TIMESTAMP");
        // A Timestamp passes through with its nanoseconds, while other Dates are rewrapped from
        // whole milliseconds.
        return d == null || d instanceof Timestamp ? (Timestamp) d : new Timestamp(d.getTime());
    }

    @Override
    public Object getObject(String label) throws SQLException {
        // Every label-based getter resolves its label through findColumn on each call. An unknown
        // label throws 6206 before any cell is read, and a duplicated label always reads its first
        // column.
        return getObject(findColumn(label));
    }

    @Override
    public String getString(String label) throws SQLException {
        return getString(findColumn(label));
    }

    @Override
    public boolean getBoolean(String label) throws SQLException {
        return getBoolean(findColumn(label));
    }

    @Override
    public byte getByte(String label) throws SQLException {
        return getByte(findColumn(label));
    }

    @Override
    public short getShort(String label) throws SQLException {
        return getShort(findColumn(label));
    }

    @Override
    public int getInt(String label) throws SQLException {
        return getInt(findColumn(label));
    }

    @Override
    public long getLong(String label) throws SQLException {
        return getLong(findColumn(label));
    }

    @Override
    public float getFloat(String label) throws SQLException {
        return getFloat(findColumn(label));
    }

    @Override
    public double getDouble(String label) throws SQLException {
        return getDouble(findColumn(label));
    }

    @Override
    public BigDecimal getBigDecimal(String label) throws SQLException {
        return getBigDecimal(findColumn(label));
    }

    @Override
    public byte[] getBytes(String label) throws SQLException {
        return getBytes(findColumn(label));
    }

    @Override
    public Date getDate(String label) throws SQLException {
        return getDate(findColumn(label));
    }

    @Override
    public Time getTime(String label) throws SQLException {
        return getTime(findColumn(label));
    }

    @Override
    public Timestamp getTimestamp(String label) throws SQLException {
        return getTimestamp(findColumn(label));
    }

    @Override
    public ResultSetMetaData getMetaData() {
        // Builds a new metadata view on each call; it shares this result's column array and the
        // connection's exception factory.
        return new CloudResultSetMetaData(result.columns, connection.exceptions);
    }

    @Override
    public Statement getStatement() {
        return statement;
    }

    @Override
    public SQLWarning getWarnings() {
        // No warnings are ever collected, so this always answers null and clearWarnings has
        // nothing to clear.
        return null;
    }

    @Override
    public void clearWarnings() {
    }

    /**
     * These fixed answers match the cursor next provides: forward only and read only.
     */
    @Override
    public int getType() {
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    @Override
    public int getConcurrency() {
        return ResultSet.CONCUR_READ_ONLY;
    }

    @Override
    public int getHoldability() {
        return ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    @Override
    public int getFetchDirection() {
        return ResultSet.FETCH_FORWARD;
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException {
        // Only FETCH_FORWARD is accepted, and it changes nothing; any other direction throws the
        // connection's not-supported exception.
        if (direction != ResultSet.FETCH_FORWARD)
            throw notSupported();
    }

    @Override
    public int getFetchSize() {
        // 0 means no fetch size is set, and since setFetchSize ignores its argument, this answer
        // never changes.
        return 0;
    }

    /** A hint only: the adapter pages with its own fetch size. */
    @Override
    public void setFetchSize(int rows) {
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        // True for this class and for every type it implements or extends, ResultSet included.
        return iface.isInstance(this);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // There is no wrapped delegate, so unwrap only returns this object cast to a type it
        // already is; any other type throws not-supported.
        if (iface.isInstance(this))
            return iface.cast(this);
        throw notSupported();
    }

    // ---- not supported (answers for what the driver does not do)

    public java.math.BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException { throw notSupported(); }
    /**
     * Every method from here to the end of the class throws the connection's not-supported
     * exception. Only next moves the cursor, and only the plain getters above read values.
     */
    public java.io.InputStream getAsciiStream(int columnIndex) throws SQLException { throw notSupported(); }
    public java.io.InputStream getUnicodeStream(int columnIndex) throws SQLException { throw notSupported(); }
    public java.io.InputStream getBinaryStream(int columnIndex) throws SQLException { throw notSupported(); }
    public java.math.BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException { throw notSupported(); }
    public java.io.InputStream getAsciiStream(String columnLabel) throws SQLException { throw notSupported(); }
    public java.io.InputStream getUnicodeStream(String columnLabel) throws SQLException { throw notSupported(); }
    public java.io.InputStream getBinaryStream(String columnLabel) throws SQLException { throw notSupported(); }
    public String getCursorName() throws SQLException { throw notSupported(); }
    public java.io.Reader getCharacterStream(int columnIndex) throws SQLException { throw notSupported(); }
    public java.io.Reader getCharacterStream(String columnLabel) throws SQLException { throw notSupported(); }
    /**
     * Position queries and moves are rejected as well, even first on a fresh set, because next is
     * the only way the cursor advances.
     */
    public boolean isBeforeFirst() throws SQLException { throw notSupported(); }
    public boolean isAfterLast() throws SQLException { throw notSupported(); }
    public boolean isFirst() throws SQLException { throw notSupported(); }
    public boolean isLast() throws SQLException { throw notSupported(); }
    public void beforeFirst() throws SQLException { throw notSupported(); }
    public void afterLast() throws SQLException { throw notSupported(); }
    public boolean first() throws SQLException { throw notSupported(); }
    public boolean last() throws SQLException { throw notSupported(); }
    public int getRow() throws SQLException { throw notSupported(); }
    public boolean absolute(int row) throws SQLException { throw notSupported(); }
    public boolean relative(int rows) throws SQLException { throw notSupported(); }
    public boolean previous() throws SQLException { throw notSupported(); }
    public boolean rowUpdated() throws SQLException { throw notSupported(); }
    public boolean rowInserted() throws SQLException { throw notSupported(); }
    public boolean rowDeleted() throws SQLException { throw notSupported(); }
    public void updateNull(int columnIndex) throws SQLException { throw notSupported(); }
    public void updateBoolean(int columnIndex, boolean x) throws SQLException { throw notSupported(); }
    public void updateByte(int columnIndex, byte x) throws SQLException { throw notSupported(); }
    public void updateShort(int columnIndex, short x) throws SQLException { throw notSupported(); }
    public void updateInt(int columnIndex, int x) throws SQLException { throw notSupported(); }
    public void updateLong(int columnIndex, long x) throws SQLException { throw notSupported(); }
    public void updateFloat(int columnIndex, float x) throws SQLException { throw notSupported(); }
    public void updateDouble(int columnIndex, double x) throws SQLException { throw notSupported(); }
    public void updateBigDecimal(int columnIndex, java.math.BigDecimal x) throws SQLException { throw notSupported(); }
    public void updateString(int columnIndex, String x) throws SQLException { throw notSupported(); }
    public void updateBytes(int columnIndex, byte[] x) throws SQLException { throw notSupported(); }
    public void updateDate(int columnIndex, Date x) throws SQLException { throw notSupported(); }
    public void updateTime(int columnIndex, Time x) throws SQLException { throw notSupported(); }
    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException { throw notSupported(); }
    public void updateAsciiStream(int columnIndex, java.io.InputStream x, int length) throws SQLException { throw notSupported(); }
    public void updateBinaryStream(int columnIndex, java.io.InputStream x, int length) throws SQLException { throw notSupported(); }
    public void updateCharacterStream(int columnIndex, java.io.Reader x, int length) throws SQLException { throw notSupported(); }
    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException { throw notSupported(); }
    public void updateObject(int columnIndex, Object x) throws SQLException { throw notSupported(); }
    public void updateNull(String columnLabel) throws SQLException { throw notSupported(); }
    public void updateBoolean(String columnLabel, boolean x) throws SQLException { throw notSupported(); }
    public void updateByte(String columnLabel, byte x) throws SQLException { throw notSupported(); }
    public void updateShort(String columnLabel, short x) throws SQLException { throw notSupported(); }
    public void updateInt(String columnLabel, int x) throws SQLException { throw notSupported(); }
    public void updateLong(String columnLabel, long x) throws SQLException { throw notSupported(); }
    public void updateFloat(String columnLabel, float x) throws SQLException { throw notSupported(); }
    public void updateDouble(String columnLabel, double x) throws SQLException { throw notSupported(); }
    public void updateBigDecimal(String columnLabel, java.math.BigDecimal x) throws SQLException { throw notSupported(); }
    public void updateString(String columnLabel, String x) throws SQLException { throw notSupported(); }
    public void updateBytes(String columnLabel, byte[] x) throws SQLException { throw notSupported(); }
    public void updateDate(String columnLabel, Date x) throws SQLException { throw notSupported(); }
    public void updateTime(String columnLabel, Time x) throws SQLException { throw notSupported(); }
    public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException { throw notSupported(); }
    public void updateAsciiStream(String columnLabel, java.io.InputStream x, int length) throws SQLException { throw notSupported(); }
    public void updateBinaryStream(String columnLabel, java.io.InputStream x, int length) throws SQLException { throw notSupported(); }
    public void updateCharacterStream(String columnLabel, java.io.Reader reader, int length) throws SQLException { throw notSupported(); }
    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException { throw notSupported(); }
    public void updateObject(String columnLabel, Object x) throws SQLException { throw notSupported(); }
    public void insertRow() throws SQLException { throw notSupported(); }
    public void updateRow() throws SQLException { throw notSupported(); }
    public void deleteRow() throws SQLException { throw notSupported(); }
    public void refreshRow() throws SQLException { throw notSupported(); }
    public void cancelRowUpdates() throws SQLException { throw notSupported(); }
    public void moveToInsertRow() throws SQLException { throw notSupported(); }
    public void moveToCurrentRow() throws SQLException { throw notSupported(); }
    /**
     * The map and Class forms of getObject are rejected, while the one-argument getObject above
     * returns the engine's own value class.
     */
    public Object getObject(int columnIndex, java.util.Map<String, Class<?>> map) throws SQLException { throw notSupported(); }
    public java.sql.Ref getRef(int columnIndex) throws SQLException { throw notSupported(); }
    public java.sql.Blob getBlob(int columnIndex) throws SQLException { throw notSupported(); }
    public java.sql.Clob getClob(int columnIndex) throws SQLException { throw notSupported(); }
    public java.sql.Array getArray(int columnIndex) throws SQLException { throw notSupported(); }
    public Object getObject(String columnLabel, java.util.Map<String, Class<?>> map) throws SQLException { throw notSupported(); }
    public java.sql.Ref getRef(String columnLabel) throws SQLException { throw notSupported(); }
    public java.sql.Blob getBlob(String columnLabel) throws SQLException { throw notSupported(); }
    public java.sql.Clob getClob(String columnLabel) throws SQLException { throw notSupported(); }
    public java.sql.Array getArray(String columnLabel) throws SQLException { throw notSupported(); }
    /**
     * The Calendar forms are rejected; the only zone-aware conversion is getString on a timestamp
     * when the connection has a client time zone.
     */
    public Date getDate(int columnIndex, java.util.Calendar cal) throws SQLException { throw notSupported(); }
    public Date getDate(String columnLabel, java.util.Calendar cal) throws SQLException { throw notSupported(); }
    public Time getTime(int columnIndex, java.util.Calendar cal) throws SQLException { throw notSupported(); }
    public Time getTime(String columnLabel, java.util.Calendar cal) throws SQLException { throw notSupported(); }
    public Timestamp getTimestamp(int columnIndex, java.util.Calendar cal) throws SQLException { throw notSupported(); }
    public Timestamp getTimestamp(String columnLabel, java.util.Calendar cal) throws SQLException { throw notSupported(); }
    public java.net.URL getURL(int columnIndex) throws SQLException { throw notSupported(); }
    public java.net.URL getURL(String columnLabel) throws SQLException { throw notSupported(); }
    public void updateRef(int columnIndex, java.sql.Ref x) throws SQLException { throw notSupported(); }
    public void updateRef(String columnLabel, java.sql.Ref x) throws SQLException { throw notSupported(); }
    public void updateBlob(int columnIndex, java.sql.Blob x) throws SQLException { throw notSupported(); }
    public void updateBlob(String columnLabel, java.sql.Blob x) throws SQLException { throw notSupported(); }
    public void updateClob(int columnIndex, java.sql.Clob x) throws SQLException { throw notSupported(); }
    public void updateClob(String columnLabel, java.sql.Clob x) throws SQLException { throw notSupported(); }
    public void updateArray(int columnIndex, java.sql.Array x) throws SQLException { throw notSupported(); }
    public void updateArray(String columnLabel, java.sql.Array x) throws SQLException { throw notSupported(); }
    public java.sql.RowId getRowId(int columnIndex) throws SQLException { throw notSupported(); }
    public java.sql.RowId getRowId(String columnLabel) throws SQLException { throw notSupported(); }
    public void updateRowId(int columnIndex, java.sql.RowId x) throws SQLException { throw notSupported(); }
    public void updateRowId(String columnLabel, java.sql.RowId x) throws SQLException { throw notSupported(); }
    public void updateNString(int columnIndex, String nString) throws SQLException { throw notSupported(); }
    public void updateNString(String columnLabel, String nString) throws SQLException { throw notSupported(); }
    public void updateNClob(int columnIndex, java.sql.NClob nClob) throws SQLException { throw notSupported(); }
    public void updateNClob(String columnLabel, java.sql.NClob nClob) throws SQLException { throw notSupported(); }
    public java.sql.NClob getNClob(int columnIndex) throws SQLException { throw notSupported(); }
    public java.sql.NClob getNClob(String columnLabel) throws SQLException { throw notSupported(); }
    public java.sql.SQLXML getSQLXML(int columnIndex) throws SQLException { throw notSupported(); }
    public java.sql.SQLXML getSQLXML(String columnLabel) throws SQLException { throw notSupported(); }
    public void updateSQLXML(int columnIndex, java.sql.SQLXML xmlObject) throws SQLException { throw notSupported(); }
    public void updateSQLXML(String columnLabel, java.sql.SQLXML xmlObject) throws SQLException { throw notSupported(); }
    /**
     * getNString is rejected even though getString reads the same cells.
     */
    public String getNString(int columnIndex) throws SQLException { throw notSupported(); }
    public String getNString(String columnLabel) throws SQLException { throw notSupported(); }
    public java.io.Reader getNCharacterStream(int columnIndex) throws SQLException { throw notSupported(); }
    public java.io.Reader getNCharacterStream(String columnLabel) throws SQLException { throw notSupported(); }
    public void updateNCharacterStream(int columnIndex, java.io.Reader x, long length) throws SQLException { throw notSupported(); }
    public void updateNCharacterStream(String columnLabel, java.io.Reader reader, long length) throws SQLException { throw notSupported(); }
    public void updateAsciiStream(int columnIndex, java.io.InputStream x, long length) throws SQLException { throw notSupported(); }
    public void updateBinaryStream(int columnIndex, java.io.InputStream x, long length) throws SQLException { throw notSupported(); }
    public void updateCharacterStream(int columnIndex, java.io.Reader x, long length) throws SQLException { throw notSupported(); }
    public void updateAsciiStream(String columnLabel, java.io.InputStream x, long length) throws SQLException { throw notSupported(); }
    public void updateBinaryStream(String columnLabel, java.io.InputStream x, long length) throws SQLException { throw notSupported(); }
    public void updateCharacterStream(String columnLabel, java.io.Reader reader, long length) throws SQLException { throw notSupported(); }
    public void updateBlob(int columnIndex, java.io.InputStream inputStream, long length) throws SQLException { throw notSupported(); }
    public void updateBlob(String columnLabel, java.io.InputStream inputStream, long length) throws SQLException { throw notSupported(); }
    public void updateClob(int columnIndex, java.io.Reader reader, long length) throws SQLException { throw notSupported(); }
    public void updateClob(String columnLabel, java.io.Reader reader, long length) throws SQLException { throw notSupported(); }
    public void updateNClob(int columnIndex, java.io.Reader reader, long length) throws SQLException { throw notSupported(); }
    public void updateNClob(String columnLabel, java.io.Reader reader, long length) throws SQLException { throw notSupported(); }
    public void updateNCharacterStream(int columnIndex, java.io.Reader x) throws SQLException { throw notSupported(); }
    public void updateNCharacterStream(String columnLabel, java.io.Reader reader) throws SQLException { throw notSupported(); }
    public void updateAsciiStream(int columnIndex, java.io.InputStream x) throws SQLException { throw notSupported(); }
    public void updateBinaryStream(int columnIndex, java.io.InputStream x) throws SQLException { throw notSupported(); }
    public void updateCharacterStream(int columnIndex, java.io.Reader x) throws SQLException { throw notSupported(); }
    public void updateAsciiStream(String columnLabel, java.io.InputStream x) throws SQLException { throw notSupported(); }
    public void updateBinaryStream(String columnLabel, java.io.InputStream x) throws SQLException { throw notSupported(); }
    public void updateCharacterStream(String columnLabel, java.io.Reader reader) throws SQLException { throw notSupported(); }
    public void updateBlob(int columnIndex, java.io.InputStream inputStream) throws SQLException { throw notSupported(); }
    public void updateBlob(String columnLabel, java.io.InputStream inputStream) throws SQLException { throw notSupported(); }
    public void updateClob(int columnIndex, java.io.Reader reader) throws SQLException { throw notSupported(); }
    public void updateClob(String columnLabel, java.io.Reader reader) throws SQLException { throw notSupported(); }
    public void updateNClob(int columnIndex, java.io.Reader reader) throws SQLException { throw notSupported(); }
    public void updateNClob(String columnLabel, java.io.Reader reader) throws SQLException { throw notSupported(); }
    /**
     * The typed getObject throws, so a caller wanting a conversion uses the matching getter, such
     * as getTimestamp.
     */
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException { throw notSupported(); }
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException { throw notSupported(); }
}
