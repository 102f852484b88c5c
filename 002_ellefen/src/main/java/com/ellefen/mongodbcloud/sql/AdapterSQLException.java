package com.ellefen.mongodbcloud.sql;

/** Same as {@link DriverException}; the errors the adapter's error factory builds. */
public class AdapterSQLException extends AdapterException
{
    public AdapterSQLException(Throwable cause, String message, String sqlState, int vendorCode)
    {
        super(cause, message, sqlState, vendorCode);
    }

    /** The message is the cause's. */
    public AdapterSQLException(Throwable cause, String sqlState, int vendorCode)
    {
        super(cause, cause == null ? null : cause.getMessage(), sqlState, vendorCode);
    }
}
