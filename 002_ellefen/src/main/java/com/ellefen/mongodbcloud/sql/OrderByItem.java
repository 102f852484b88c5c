/*
 * Holds one ORDER BY key for the adapter session: the expressions that name the key, such as a
 * column reference or an aggregate name, and its direction.
 */
package com.ellefen.mongodbcloud.sql;

/** One ORDER BY item. */
public class OrderByItem
{
    private final SqlExpression[] expressions;
    private final boolean descending;

    public OrderByItem(SqlExpression[] expressions, boolean descending)
    {
        this.expressions = expressions;
        this.descending = descending;
    }

    public SqlExpression[] getExpressions()
    {
        return expressions;
    }

    public boolean isDescending()
    {
        return descending;
    }
}
