package com.ellefen.mongodbcloud.adapter.query;

import com.ellefen.mongodbcloud.adapter.metadata.TableMetadata;

import java.util.ArrayList;
import java.util.List;

/**
 * A query the engine hands to the adapter: its table and columns, its WHERE, its sub-queries, and
 * the data the adapter attaches to it while the parts are pushed down.
 */
public class Query extends QueryNode
{
    /**
     * Read by the result readers, which lower the session's matching counters when the server
     * refuses the request while a flag is set; nothing in this tree sets them, so they stay false.
     */
    public boolean hasSkip;
    public boolean hasLimit;
    public boolean hasOffset;

    private final Expression filter;
    private final int tableCount;
    private final boolean[] columnFlags;
    protected final List<QueryNode> subqueries = new ArrayList<QueryNode>();
    private Object adapterData;

    /** columnFlags marks, per column of the table, the columns the query reads. */
    public Query(TableMetadata table, Expression filter, int tableCount, boolean[] columnFlags)
    {
        super(table);
        this.filter = filter;
        this.tableCount = tableCount;
        this.columnFlags = columnFlags;
    }

    /** The columns of the table the query reads. */
    public static class ColumnSelection
    {
        private final boolean[] flags;

        ColumnSelection(boolean[] flags)
        {
            this.flags = flags;
        }

        public boolean[] getFlags()
        {
            return flags;
        }
    }

    public ColumnSelection getColumnSelection()
    {
        return new ColumnSelection(columnFlags);
    }

    /** The WHERE of the query, or null. */
    public Expression getFilter()
    {
        return filter;
    }

    /** Number of tables in the FROM. */
    public int getTableCount()
    {
        return tableCount;
    }

    @Override
    public Query getChild(int index)
    {
        return (Query) children.get(index);
    }

    public boolean isLeaf()
    {
        return children.isEmpty();
    }

    public int getSubqueryCount()
    {
        return subqueries.size();
    }

    public QueryNode getSubquery(int index)
    {
        return subqueries.get(index);
    }

    public Object getAdapterData()
    {
        return adapterData;
    }

    public void setAdapterData(Object adapterData)
    {
        this.adapterData = adapterData;
    }
}
