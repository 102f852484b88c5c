/*
 * Keeps the operands of an OR in the list given, read by index through getCount and get; the list
 * is held, not copied, so later changes to it show through.
 */
package com.ellefen.mongodbcloud.adapter.query;

import java.util.List;

/**
 * Or of its operands.
 */
public class OrGroup extends Expression
{
    private final List<Expression> operands;

    public OrGroup(List<Expression> operands)
    {
        super(OTHER);
        this.operands = operands;
    }

    public int getCount()
    {
        return operands.size();
    }

    public Expression get(int index)
    {
        return operands.get(index);
    }

    @Override
    public void accept(ExpressionVisitor visitor)
    {
        visitor.visitOrGroup(this);
    }
}
