package com.ellefen.mongodbcloud.sql;

/** An error or warning of the SQL engine. */
public class SqlEngineException extends DriverException
{
    public SqlEngineException(Throwable cause, String message, String sqlState, int vendorCode)
    {
        super(cause, message, sqlState, vendorCode);
    }
}
