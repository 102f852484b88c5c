package com.ellefen.mongodbcloud.adapter.query;

import com.ellefen.mongodbcloud.adapter.metadata.ColumnMetadata;

/**
 * One expression of a query handed down for push-down (a WHERE, a GROUP BY key, a select item, a
 * HAVING); it stands for its root node.
 */
public class QueryExpression extends Expression
{
    private final Expression root;

    public QueryExpression(Expression root)
    {
        super(root.getKind());
        this.root = root;
    }

    @Override
    public ColumnMetadata getColumnRef()
    {
        return root.getColumnRef();
    }

    @Override
    public void accept(ExpressionVisitor visitor)
    {
        root.accept(visitor);
    }
}
