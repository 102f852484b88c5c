/*
 * Filter-tree node for a column reached through a reference: it keeps the reference followed and
 * an inner clause, which may itself be another path, so chains of references nest as PathClauses.
 */
package com.ellefen.lanlaren.adapter.query;

import com.ellefen.lanlaren.error.AdapterException;

/** A column reached through a reference: the reference, then the column (or a further path). */
public class PathClause extends Clause {
    private final QueryReference pathReference;
    private final Clause operand;

    public PathClause(QueryReference pathReference, Clause operand) {
        this.pathReference = pathReference;
        this.operand = operand;
    }

    public QueryReference getPathReference() {
        return pathReference;
    }

    public Clause getOperand() {
        return operand;
    }

    /**
     * Delegates down the chain of operands, so a nested path yields the column clause at its
     * innermost end.
     */
    @Override
    public ColumnClause getReference() {
        return operand.getReference();
    }

    @Override
    public void accept(ClauseVisitor visitor) throws AdapterException {
        visitor.visitPath(this);
    }
}
