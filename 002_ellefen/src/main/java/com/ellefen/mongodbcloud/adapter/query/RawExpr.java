package com.ellefen.mongodbcloud.adapter.query;

/**
 * An expression given as raw SQL, which adapters do not translate.
 */
public class RawExpr extends Expression
{
    public RawExpr()
    {
        super(OTHER);
    }

    @Override
    public void accept(ExpressionVisitor visitor)
    {
        visitor.visitUnsupportedExpr(this);
    }
}
