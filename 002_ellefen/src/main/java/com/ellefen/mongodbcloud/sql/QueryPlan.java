package com.ellefen.mongodbcloud.sql;

/** The plan of a statement; root is its top node, a SelectNode for a query. */
public class QueryPlan
{
    public final Object root;

    public QueryPlan(Object root)
    {
        this.root = root;
    }
}
