package com.ellefen.mongodbcloud.adapter.query;

/**
 * An expression the engine cannot hand down (it keeps it for itself).
 */
public class UnsupportedExpr extends Expression
{
    public UnsupportedExpr()
    {
        super(OTHER);
    }

    @Override
    public void accept(ExpressionVisitor visitor)
    {
        visitor.visitUnsupported(this);
    }
}
