/*
 * Wraps one operand in an IS NOT NULL test; visitors get it through visitNotNull, and getColumnRef
 * passes through to the operand, so a test on a column reports that column.
 */
package com.ellefen.mongodbcloud.adapter.query;

import com.ellefen.mongodbcloud.adapter.metadata.ColumnMetadata;

/**
 * operand IS NOT NULL.
 */
public class NotNullExpr extends Expression
{
    private final Expression operand;

    public NotNullExpr(Expression operand)
    {
        super(OTHER);
        this.operand = operand;
    }

    public Expression getOperand()
    {
        return operand;
    }

    @Override
    public ColumnMetadata getColumnRef()
    {
        return operand.getColumnRef();
    }

    @Override
    public void accept(ExpressionVisitor visitor)
    {
        visitor.visitNotNull(this);
    }
}
