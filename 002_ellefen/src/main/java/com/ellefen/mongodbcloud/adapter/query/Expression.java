package com.ellefen.mongodbcloud.adapter.query;

import com.ellefen.mongodbcloud.adapter.metadata.ColumnMetadata;

/**
 * A node of an expression tree the engine hands to the adapter (WHERE, GROUP BY, select items,
 * HAVING). Visitors translate it.
 */
public abstract class Expression
{
    /** Kind of an expression that is not a column or function operand. */
    public static final int OTHER = 0;
    /** Kind of a column reference. */
    public static final int COLUMN = 2;
    /** Kind of a function call. */
    public static final int FUNCTION = 35;

    private final int kind;

    protected Expression(int kind)
    {
        this.kind = kind;
    }

    public int getKind()
    {
        return kind;
    }

    /** The column this expression refers to, or null. */
    public ColumnMetadata getColumnRef()
    {
        return null;
    }

    public abstract void accept(ExpressionVisitor visitor);
}
