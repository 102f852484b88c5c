package com.ellefen.lanlaren.adapter.query;

import com.ellefen.lanlaren.adapter.AdapterConnection;
import com.ellefen.lanlaren.error.AdapterException;

/**
 * operand op value. Operators: 21 =, 22 >=, 23 >, 24 <, 25 <=, 26 !=, 27 LIKE. The value type
 * tells the engine's kind of value (9 the current date, 42 the current timestamp).
 */
public class ComparisonClause extends Clause {
    private final Clause operand;
    private final int operator;
    private final Object value;
    private final int valueType;

    public ComparisonClause(Clause operand, int operator, Object value, int valueType) {
        this.operand = operand;
        this.operator = operator;
        this.value = value;
        this.valueType = valueType;
    }

    public Clause getOperand() {
        return operand;
    }

    public int getOperator() {
        return operator;
    }

    /** The value compared with, as the statement bound it. */
    public Object getValue(AdapterConnection context, Object usage) throws AdapterException {
        return value;
    }

    public boolean isValueType(int type) {
        return valueType == type;
    }

    @Override
    public void accept(ClauseVisitor visitor) throws AdapterException {
        visitor.visitComparison(this);
    }
}
