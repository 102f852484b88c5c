/*
 * An IN test of one operand clause against a fixed list of values, dispatched to visitIn.
 */
package com.ellefen.lanlaren.adapter.query;

import com.ellefen.lanlaren.adapter.AdapterConnection;
import com.ellefen.lanlaren.error.AdapterException;

/** operand IN (values). */
public class InClause extends Clause {
    private final Clause operand;
    private final Object[] values;

    public InClause(Clause operand, Object[] values) {
        this.operand = operand;
        this.values = values;
    }

    public Clause getOperand() {
        return operand;
    }

    /**
     * Ignores context and usage and returns the constructor's array itself, so every call gives
     * the same array.
     */
    public Object[] getValues(AdapterConnection context, Object usage) throws AdapterException {
        return values;
    }

    @Override
    public void accept(ClauseVisitor visitor) throws AdapterException {
        visitor.visitIn(this);
    }
}
