/*
 * Pairs a left expression with a numeric operator code and a ValueSource for the right side; the
 * column comes from the left side, and the value is resolved only when getValue is called.
 */
package com.ellefen.mongodbcloud.adapter.query;

import com.ellefen.mongodbcloud.adapter.AdapterContext;
import com.ellefen.mongodbcloud.adapter.metadata.ColumnMetadata;
import com.ellefen.mongodbcloud.sql.types.SqlType;

/**
 * left operator value; operators 21 '=', 22 '>=', 23 '>', 24 '<', 25 '<=', 26 '<>'.
 */
public class ComparisonExpr extends Expression
{
    private final Expression left;
    private final int operator;
    private final ValueSource value;

    public ComparisonExpr(Expression left, int operator, ValueSource value)
    {
        super(OTHER);
        this.left = left;
        this.operator = operator;
        this.value = value;
    }

    public Expression getLeft()
    {
        return left;
    }

    public int getOperator()
    {
        return operator;
    }

    public ValueSource getValueSource()
    {
        return value;
    }

    public Object getValue(AdapterContext context, SqlType type)
    {
        // Resolves the right-hand value through the ValueSource, with the caller's context and the
        // SQL type asked for.
        return value.getValue(context, type);
    }

    @Override
    public ColumnMetadata getColumnRef()
    {
        // Taken from the left operand; the right side never supplies the column.
        return left.getColumnRef();
    }

    @Override
    public void accept(ExpressionVisitor visitor)
    {
        visitor.visitComparison(this);
    }
}
