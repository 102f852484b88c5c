package com.ellefen.mongodbcloud.sql;

/** Same as {@link DriverException}; the name some callers use. */
public class DriverSqlException extends SqlException
{
    public DriverSqlException(Throwable cause, String message, String sqlState, int vendorCode)
    {
        super(cause, message, sqlState, vendorCode);
    }
}
