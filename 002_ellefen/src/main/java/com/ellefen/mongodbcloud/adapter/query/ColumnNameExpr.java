/*
 * Wraps another expression whose column, not its value, matters, such as the operand of IS NOT
 * NULL, and reports that operand's column as its own.
 */
package com.ellefen.mongodbcloud.adapter.query;

import com.ellefen.mongodbcloud.adapter.metadata.ColumnMetadata;

/**
 * An operand used by its name only (as in IS NOT NULL).
 */
public class ColumnNameExpr extends Expression
{
    private final Expression operand;

    public ColumnNameExpr(Expression operand)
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
        // Whatever the operand reports is returned unchanged.
        return operand.getColumnRef();
    }

    @Override
    public void accept(ExpressionVisitor visitor)
    {
        visitor.visitColumnName(this);
    }
}
