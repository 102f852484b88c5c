/*
 * Runs a statement's SQL and parameters on the connection's SqlEngine. The result becomes either a
 * result set or an update count.
 */
package com.ellefen.jdbc.mongodbcloud;

import com.ellefen.jdbc.mongodbbase.BaseResultSet;
import com.ellefen.jdbc.mongodbbase.BaseStatementImpl;
import com.ellefen.mongodbcloud.sql.SqlEngineException;
import com.ellefen.mongodbcloud.sql.SqlResult;

import java.sql.SQLException;

/** A statement that runs its SQL on the connection's engine. */
public class CloudStatementImpl extends BaseStatementImpl
{
    public CloudStatementImpl(CloudConnectionImpl connection)
    {
        super(connection);
    }

    @Override
    protected BaseResultSet runQuery(String sql, Object[] params, boolean writes) throws SQLException
    {
        CloudConnectionImpl cloud = (CloudConnectionImpl) connection;
        try
        {
            SqlResult result = cloud.getEngine().execute(sql, params, writes);
            // Null columns marks a result with no rows: its count goes into updateCount and null
            // is returned in place of a result set.
            if (null == result.columns)
            {
                updateCount = result.updateCount;
                return null;
            }
            return ((CloudResultSetFactory) cloud.createResultSetFactory()).create(this, result);
        }
        catch (SqlEngineException e)
        {
            // Engine errors leave as SQLException through the connection's own conversion.
            throw cloud.toSQLException(e);
        }
    }
}
