package com.ellefen.jdbc.rightnowbase;

import java.sql.SQLException;

/**
 * Base of a driver's connection: its properties, its exception factory and its read-only mode.
 */
public abstract class BaseImplConnection {
    public ConnectionProperties connectProps;
    public ExceptionFactory exceptions;
    protected boolean readOnly;

    /** Declares the driver's connection properties; subclasses add theirs after calling super. */
    protected void registerProperties(PropertyDescriptors descriptors) {
    }

    /** Opens the connection from connectProps. */
    public abstract void connect() throws SQLException;

    /** The text of a server-side message number. */
    public abstract String getMessage(int msgNum);

    protected abstract BaseDatabaseMetaData createMetaData() throws SQLException;

    public void setReadOnlyMode(boolean readOnly) throws SQLException {
        this.readOnly = readOnly;
    }
}
