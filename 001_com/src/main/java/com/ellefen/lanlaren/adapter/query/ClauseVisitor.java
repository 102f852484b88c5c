/*
 * Declares one callback for each clause kind, and each clause's accept calls its own callback.
 * Descending into children or operands is left to the visitor.
 */
package com.ellefen.lanlaren.adapter.query;

import com.ellefen.lanlaren.error.AdapterException;

/** Visits a filter tree; each clause calls the method of its kind. */
public abstract class ClauseVisitor {
    public abstract void visitAnd(AndClause and) throws AdapterException;

    public abstract void visitOr(OrClause or) throws AdapterException;

    public abstract void visitComparison(ComparisonClause clause) throws AdapterException;

    public abstract void visitIn(InClause clause) throws AdapterException;

    public abstract void visitIsNull(IsNullClause isNull) throws AdapterException;

    public abstract void visitNot(NotClause not) throws AdapterException;

    public abstract void visitIsNotNull(IsNotNullClause isNotNull) throws AdapterException;

    public abstract void visitPath(PathClause path) throws AdapterException;

    /**
     * ColumnClause.accept calls this when a visitor reaches a column leaf, for example by visiting
     * a comparison's operand.
     */
    public abstract void visitColumn(ColumnClause column) throws AdapterException;
}
