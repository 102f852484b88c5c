package com.ellefen.mongodbcloud.sql;

import com.ellefen.mongodbcloud.sql.navigator.Cursor;

/** The rows of a query and their columns. */
public class SqlResult
{
    public final ResultColumn[] columns;
    public final Cursor rows;

    public SqlResult(ResultColumn[] columns, Cursor rows)
    {
        this.columns = columns;
        this.rows = rows;
    }
}
