/*
 * A null test on one operand clause; accept sends it to visitIsNotNull, and the visitor decides
 * whether to visit the operand.
 */
package com.ellefen.lanlaren.adapter.query;

import com.ellefen.lanlaren.error.AdapterException;

/** Its operand IS NOT NULL. */
public class IsNotNullClause extends Clause {
    private final Clause operand;

    public IsNotNullClause(Clause operand) {
        this.operand = operand;
    }

    public Clause getOperand() {
        return operand;
    }

    @Override
    public void accept(ClauseVisitor visitor) throws AdapterException {
        visitor.visitIsNotNull(this);
    }
}
