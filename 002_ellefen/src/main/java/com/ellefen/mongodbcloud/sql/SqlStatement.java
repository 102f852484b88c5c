package com.ellefen.mongodbcloud.sql;

/** A statement being run by the engine, with its plan and its sort limits. */
public class SqlStatement
{
    public final SqlEngine connection;
    public QueryPlan plan;
    /** Rows a sort keeps in memory before it spills to a file. */
    protected int sortRowLimit = Integer.MAX_VALUE;
    /** Bytes a sort keeps in memory before it spills to a file; 0 means no limit. */
    protected long sortMemoryLimit;

    public SqlStatement(SqlEngine connection, QueryPlan plan)
    {
        this.connection = connection;
        this.plan = plan;
    }

    public int getSortRowLimit()
    {
        return sortRowLimit;
    }

    public long getSortMemoryLimit()
    {
        return sortMemoryLimit;
    }
}
