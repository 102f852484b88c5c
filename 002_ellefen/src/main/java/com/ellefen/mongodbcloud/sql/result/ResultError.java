/*
 * Holds the message, SQLSTATE and vendor code of an error reported in a result, returned unchanged
 * through its getters.
 */
package com.ellefen.mongodbcloud.sql.result;

/** An error a statement reports in its result rather than throws. */
public class ResultError
{
    private final String message;
    private final String sqlState;
    private final int errorCode;

    public ResultError(String message, String sqlState, int errorCode)
    {
        this.message = message;
        this.sqlState = sqlState;
        this.errorCode = errorCode;
    }

    public String getMessage()
    {
        return message;
    }

    public String getSqlState()
    {
        return sqlState;
    }

    public int getErrorCode()
    {
        return errorCode;
    }
}
