/*
 * Holds the operands of an AND condition and lets visitors walk them by count and index; its kind
 * is OTHER, not COLUMN.
 */
package com.ellefen.mongodbcloud.adapter.query;

import java.util.List;

/**
 * And of its operands.
 */
public class AndGroup extends Expression
{
    private final List<Expression> operands;

    public AndGroup(List<Expression> operands)
    {
        super(OTHER);
        // Keeps the list passed in, not a copy.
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
        visitor.visitAndGroup(this);
    }
}
