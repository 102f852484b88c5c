/*
 * Describes the columns of a result by reading the engine's column array, which it shares with the
 * result set that built it. Each per-column accessor that reads a column goes through column,
 * which checks the 1-based index and throws message 6205 with SQLState 07009 when the index is out
 * of range. Answers the column does not carry, such as schema, catalog and writability, are
 * constants.
 */
package com.ellefen.jdbc.lanlaren;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

import com.ellefen.jdbc.rightnowbase.ExceptionFactory;
import com.ellefen.lanlaren.sql.SqlEngine.ResultColumn;

/** The columns of a cloud result set. */
public class CloudResultSetMetaData implements ResultSetMetaData {
    /**
     * Column descriptions indexed from 0, so JDBC column n is columns[n - 1].
     */
    private final ResultColumn[] columns;
    private final ExceptionFactory exceptions;

    CloudResultSetMetaData(ResultColumn[] columns, ExceptionFactory exceptions) {
        this.columns = columns;
        this.exceptions = exceptions;
    }

    /**
     * Validates the index the same way the result set does: for two columns, 0 and 3 throw, while
     * 1 and 2 return columns[0] and columns[1].
     */
    private ResultColumn column(int column) throws SQLException {
        if (column < 1 || column > columns.length)
            throw exceptions.createException(6205, new String[] { String.valueOf(column) }, "07009");
        return columns[column - 1];
    }

    @Override
    public int getColumnCount() {
        return columns.length;
    }

    @Override
    public String getColumnLabel(int column) throws SQLException {
        return column(column).label;
    }

    @Override
    public String getColumnName(int column) throws SQLException {
        return column(column).name;
    }

    @Override
    public String getTableName(int column) throws SQLException {
        // A column whose table is null reports an empty string rather than null.
        return column(column).table == null ? "" : column(column).table;
    }

    @Override
    public String getSchemaName(int column) {
        // Schema and catalog are always empty, and these two skip the index check, so any number
        // is accepted.
        return "";
    }

    @Override
    public String getCatalogName(int column) {
        return "";
    }

    @Override
    public int getColumnType(int column) throws SQLException {
        // Returns the stored java.sql.Types code as is; getColumnClassName maps only some of these
        // codes.
        return column(column).type;
    }

    @Override
    public String getColumnTypeName(int column) throws SQLException {
        return column(column).typeName;
    }

    @Override
    public String getColumnClassName(int column) throws SQLException {
        // Maps eight type codes to Java class names; any other code, DECIMAL and DOUBLE included,
        // reports java.lang.Object.
        switch (column(column).type) {
        case Types.BOOLEAN:
            return Boolean.class.getName();
        case Types.INTEGER:
            return Integer.class.getName();
        case Types.BIGINT:
            return Long.class.getName();
        case Types.DATE:
            return java.sql.Date.class.getName();
        case Types.TIMESTAMP:
            return java.sql.Timestamp.class.getName();
        case Types.LONGVARBINARY:
            return byte[].class.getName();
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
            return String.class.getName();
        default:
            return Object.class.getName();
        }
    }

    @Override
    public int getPrecision(int column) throws SQLException {
        return column(column).precision;
    }

    @Override
    public int getScale(int column) throws SQLException {
        return column(column).scale;
    }

    @Override
    public int getColumnDisplaySize(int column) throws SQLException {
        // Width is the larger of precision and label length, so precision 5 with the label amount
        // gives 6.
        return Math.max(column(column).precision, column(column).label.length());
    }

    @Override
    public int isNullable(int column) throws SQLException {
        // Only columnNullable or columnNoNulls can come back; columnNullableUnknown never does.
        return column(column).nullable ? columnNullable : columnNoNulls;
    }

    @Override
    public boolean isSigned(int column) throws SQLException {
        int type = column(column).type;
        // Only these four types count as signed, so SMALLINT, REAL and any other numeric code
        // report false.
        return type == Types.INTEGER || type == Types.BIGINT || type == Types.DECIMAL || type == Types.DOUBLE;
    }

    @Override
    public boolean isCaseSensitive(int column) throws SQLException {
        int type = column(column).type;
        // Only the two character types are case sensitive.
        return type == Types.VARCHAR || type == Types.LONGVARCHAR;
    }

    /**
     * Fixed answers with no index check: nothing is auto-increment, currency or writable, and
     * every column is searchable and read-only.
     */
    @Override
    public boolean isAutoIncrement(int column) {
        return false;
    }

    @Override
    public boolean isSearchable(int column) {
        return true;
    }

    @Override
    public boolean isCurrency(int column) {
        return false;
    }

    @Override
    public boolean isReadOnly(int column) {
        return true;
    }

    @Override
    public boolean isWritable(int column) {
        return false;
    }

    @Override
    public boolean isDefinitelyWritable(int column) {
        return false;
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Like the result set, unwrap only returns this object as a type it already is.
        if (iface.isInstance(this))
            return iface.cast(this);
        throw CloudImplConnection.notSupported();
    }
}
