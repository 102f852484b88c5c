package com.ellefen.jdbc.rightnowbase;

import java.sql.SQLException;

/** Builds the driver's SQLExceptions from message numbers. */
public class ExceptionFactory {
    private final BaseMessages messages;

    public ExceptionFactory(BaseMessages messages) {
        this.messages = messages;
    }

    /** An error with the message of the number, the number as vendor code, and the state. */
    public SQLException createException(int code, String[] params, String sqlState) {
        return new SQLException(messages.getMessage(code, params, false), sqlState, code);
    }

    /** An error carrying another exception's message, SQLSTATE HY000, and the exception as cause. */
    public SQLException wrapException(Exception e) {
        return new SQLException(e.getMessage(), "HY000", e);
    }
}
