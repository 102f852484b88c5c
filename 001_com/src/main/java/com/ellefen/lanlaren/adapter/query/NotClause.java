/*
 * Wraps one clause as its negation in the filter tree; accept hands the node itself to the
 * visitor, which reads the operand through getOperand.
 */
package com.ellefen.lanlaren.adapter.query;

import com.ellefen.lanlaren.error.AdapterException;

/** NOT of its operand. */
public class NotClause extends Clause {
    private final Clause operand;

    public NotClause(Clause operand) {
        this.operand = operand;
    }

    public Clause getOperand() {
        return operand;
    }

    @Override
    public void accept(ClauseVisitor visitor) throws AdapterException {
        visitor.visitNot(this);
    }
}
