/*
 * Double dispatch over the expression nodes: a node's accept calls the method here for its own
 * class, so a translator overrides every method; QueryExpression forwards to its root.
 */
package com.ellefen.mongodbcloud.adapter.query;

/**
 * Visitor over the expression classes.
 */
public abstract class ExpressionVisitor
{
    public abstract void visitAndGroup(AndGroup expr);

    public abstract void visitOrGroup(OrGroup expr);

    public abstract void visitComparison(ComparisonExpr expr);

    public abstract void visitInClause(InClauseExpr expr);

    public abstract void visitNotNull(NotNullExpr expr);

    public abstract void visitColumnName(ColumnNameExpr expr);

    public abstract void visitColumn(ColumnExpr expr);

    public abstract void visitFunction(FunctionExpr expr);

    public abstract void visitUnsupported(UnsupportedExpr expr);

    /**
     * Reached by RawExpr, while visitUnsupported is reached by UnsupportedExpr.
     */
    public abstract void visitUnsupportedExpr(RawExpr expr);
}
