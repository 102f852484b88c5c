package com.ellefen.jdbc.rightnowbase;

/** Base of a driver's database metadata. */
public abstract class BaseDatabaseMetaData implements java.sql.DatabaseMetaData {
    protected final BaseImplConnection connection;

    protected BaseDatabaseMetaData(BaseImplConnection connection) {
        this.connection = connection;
    }
}
