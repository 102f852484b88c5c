/*
 * Wraps a column's metadata as an expression of kind COLUMN and hands it to visitColumn.
 */
package com.ellefen.mongodbcloud.adapter.query;

import com.ellefen.mongodbcloud.adapter.metadata.ColumnMetadata;

/**
 * A column reference.
 */
public class ColumnExpr extends Expression
{
    private final ColumnMetadata column;

    public ColumnExpr(ColumnMetadata column)
    {
        super(COLUMN);
        this.column = column;
    }

    /**
     * The column reference is this expression's own field rather than an operand's.
     */
    @Override
    public ColumnMetadata getColumnRef()
    {
        return column;
    }

    @Override
    public void accept(ExpressionVisitor visitor)
    {
        visitor.visitColumn(this);
    }
}
