package com.ellefen.mongodbcloud.sql;

import com.ellefen.mongodbcloud.sql.navigator.Cursor;

/** The rows of a query and their columns; or, for a write, its update count (columns and rows null). */
public class SqlResult
{
    public final ResultColumn[] columns;
    public final Cursor rows;
    public final int updateCount;

    public SqlResult(ResultColumn[] columns, Cursor rows)
    {
        this.columns = columns;
        this.rows = rows;
        this.updateCount = -1;
    }

    public SqlResult(int updateCount)
    {
        this.columns = null;
        this.rows = null;
        this.updateCount = updateCount;
    }
}
