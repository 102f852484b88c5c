/*
 * Mirrors IsNotNullClause for the IS NULL test: one operand clause dispatched to visitIsNull, with
 * walking the operand left to the visitor.
 */
package com.ellefen.lanlaren.adapter.query;

import com.ellefen.lanlaren.error.AdapterException;

/** Its operand IS NULL. */
public class IsNullClause extends Clause {
    private final Clause operand;

    public IsNullClause(Clause operand) {
        this.operand = operand;
    }

    public Clause getOperand() {
        return operand;
    }

    @Override
    public void accept(ClauseVisitor visitor) throws AdapterException {
        visitor.visitIsNull(this);
    }
}
