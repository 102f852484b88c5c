/*
 * Wraps an engine SqlResult in a BaseResultSet that belongs to the statement which ran it.
 */
package com.ellefen.jdbc.mongodbcloud;

import com.ellefen.jdbc.mongodbbase.BaseResultSet;
import com.ellefen.jdbc.mongodbbase.BaseResultSetFactory;
import com.ellefen.jdbc.mongodbbase.BaseStatementImpl;
import com.ellefen.mongodbcloud.sql.SqlResult;

/** Makes the result sets of the engine's results. */
public class CloudResultSetFactory extends BaseResultSetFactory
{
    public CloudResultSetFactory(CloudConnectionImpl connection)
    {
        super(connection);
    }

    public BaseResultSet create(BaseStatementImpl statement, SqlResult result)
    {
        // Passes the result's columns and rows to the result set; CloudStatementImpl calls this
        // only when columns is not null.
        return new BaseResultSet(statement, result.columns, result.rows);
    }
}
