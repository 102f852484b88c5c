/*
 * Holds an IN test as an operand expression plus a fixed array of ValueSource items. Visitors
 * reach it through visitInClause, take the operand's column from getColumnRef, then read the
 * values raw or converted to that column's SQL type.
 */
package com.ellefen.mongodbcloud.adapter.query;

import com.ellefen.mongodbcloud.adapter.AdapterContext;
import com.ellefen.mongodbcloud.adapter.metadata.ColumnMetadata;
import com.ellefen.mongodbcloud.sql.types.SqlType;

/**
 * operand IN (values).
 */
public class InClauseExpr extends Expression
{
    private final Expression operand;
    private final ValueSource[] values;

    public InClauseExpr(Expression operand, ValueSource[] values)
    {
        super(OTHER);
        this.operand = operand;
        this.values = values;
    }

    public Expression getOperand()
    {
        return operand;
    }

    /** The values as given. */
    public Object[] getValues(AdapterContext context)
    {
        Object[] result = new Object[values.length];
        // With a null type, getValue hands each value back unchanged.
        for (int i = 0; i < values.length; i++)
            result[i] = values[i].getValue(context, null);
        return result;
    }

    /** The values converted to the type. */
    public Object[] getValues(AdapterContext context, SqlType type)
    {
        Object[] result = new Object[values.length];
        for (int i = 0; i < values.length; i++)
            result[i] = values[i].getValue(context, type);
        return result;
    }

    @Override
    public ColumnMetadata getColumnRef()
    {
        // Passes through to the operand, so IN on a column reports that column, and other operands
        // give whatever their own getColumnRef returns.
        return operand.getColumnRef();
    }

    @Override
    public void accept(ExpressionVisitor visitor)
    {
        visitor.visitInClause(this);
    }
}
