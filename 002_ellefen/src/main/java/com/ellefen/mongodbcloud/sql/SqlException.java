package com.ellefen.mongodbcloud.sql;

/** Same as {@link DriverException}; the name some callers use. */
public class SqlException extends DriverException
{
    public SqlException(Throwable cause, String message, String sqlState, int vendorCode)
    {
        super(cause, message, sqlState, vendorCode);
    }
}
