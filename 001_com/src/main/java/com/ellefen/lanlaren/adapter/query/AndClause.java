/*
 * An AND node of a filter tree; accept hands it to visitAnd, and the visitor reads the children by
 * position.
 */
package com.ellefen.lanlaren.adapter.query;

import com.ellefen.lanlaren.error.AdapterException;

/** The AND of its children. */
public class AndClause extends Clause {
    private final Clause[] children;

    /**
     * Called with no arguments, the array is empty and getChildCount returns 0.
     */
    public AndClause(Clause... children) {
        this.children = children;
    }

    public int getChildCount() {
        return children.length;
    }

    public Clause getChild(int index) {
        return children[index];
    }

    @Override
    public void accept(ClauseVisitor visitor) throws AdapterException {
        visitor.visitAnd(this);
    }
}
