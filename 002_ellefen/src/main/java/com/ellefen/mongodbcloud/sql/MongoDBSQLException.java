package com.ellefen.mongodbcloud.sql;

/** Same as {@link DriverException}; the name some callers use. */
public class MongoDBSQLException extends SqlException
{
    public MongoDBSQLException(Throwable cause, String message, String sqlState, int vendorCode)
    {
        super(cause, message, sqlState, vendorCode);
    }
}
