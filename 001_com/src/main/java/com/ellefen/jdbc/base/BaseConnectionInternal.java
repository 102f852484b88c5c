package com.ellefen.jdbc.base;

import java.sql.SQLException;

import com.ellefen.jdbc.extensions.DDBulkLoad;

/** Driver connections that hand out a bulk-load object. */
public interface BaseConnectionInternal {
    DDBulkLoad getBulkLoad() throws SQLException;
}
