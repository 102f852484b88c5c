package com.ellefen.mongodbcloud.sql;

/**
 * The one error class of the adapter and the engine: a message with its SQLSTATE and vendor code.
 * Unchecked, because the BSON parser and the schema tool throw it from methods that declare
 * nothing. The other names the files use are subclasses that add no logic.
 */
public class DriverException extends RuntimeException
{
    private final String sqlState;
    private final int vendorCode;

    public DriverException(Throwable cause, String message, String sqlState, int vendorCode)
    {
        super(message, cause);
        this.sqlState = sqlState;
        this.vendorCode = vendorCode;
    }

    public String getSqlState()
    {
        return sqlState;
    }

    public int getErrorCode()
    {
        return vendorCode;
    }
}
