package com.ellefen.mongodbcloud.adapter.query;

import com.ellefen.mongodbcloud.adapter.metadata.TableMetadata;

import java.util.ArrayList;
import java.util.List;

/**
 * A query with its child queries (the nested child tables read in the same pass).
 */
public class QueryNode extends QueryDefinition
{
    protected final List<QueryNode> children = new ArrayList<QueryNode>();

    public QueryNode(TableMetadata table)
    {
        super(table);
    }

    public int getChildCount()
    {
        return children.size();
    }

    public QueryNode getChild(int index)
    {
        return children.get(index);
    }
}
