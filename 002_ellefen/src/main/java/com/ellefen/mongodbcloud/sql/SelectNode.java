package com.ellefen.mongodbcloud.sql;

/** The SELECT node of a plan; columns are the select list with the query's sort order. */
public class SelectNode
{
    public final ColumnSet columns;

    public SelectNode(ColumnSet columns)
    {
        this.columns = columns;
    }
}
