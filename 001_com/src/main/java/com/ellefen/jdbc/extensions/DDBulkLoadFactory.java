package com.ellefen.jdbc.extensions;

import com.ellefen.jdbc.base.BaseConnectionInternal;
import com.ellefen.jdbc.rightnowbase.BaseMessages;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Factory class for creating DDBulkLoad objects from a standard JDBC Connection.
 */
public final class DDBulkLoadFactory {
    static final String footprint = "$Revision: #7 $";

    /**
     * Static method to get a DDBulkLoad instance from a standard JDBC Connection.
     *
     * @param conn JDBC Connection object to get the instance from.
     * @return Instance of DDBulkLoad object.
     * @throws SQLException Error occurred retrieving DDBulkLoad instance.
     */
    public static final DDBulkLoad getInstance(Connection conn) throws SQLException {
        // Checks run in order, so a null connection is reported before isClosed() is called on it,
        // and a closed connection is reported before its type is checked.
        int errCode = 0;

        // Validate the Connection instance
        if (conn == null) {
            errCode = 6164;
        } else if (conn.isClosed()) {
            errCode = 6166;
        } else if (!(conn instanceof BaseConnectionInternal)) {
            errCode = 6165;
        }

        // Return the disposition of the operation
        if (errCode == 0) {
            // Only connections that implement BaseConnectionInternal can hand out a bulk-load
            // object. Connections from any other driver fail the instanceof check above.
            return ((BaseConnectionInternal)conn).getBulkLoad();
        } else {
            BaseMessages messages = new BaseMessages();
            // Each failure case uses its own message number, and all of them share the generic
            // SQLSTATE HY000.
            throw new SQLException(messages.getMessage(errCode, (String []) null, false), "HY000");
        }
    }
}
