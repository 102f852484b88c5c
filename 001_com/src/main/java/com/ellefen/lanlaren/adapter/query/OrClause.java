/*
 * Holds an OR of any number of child clauses as one node of the filter tree; accept dispatches to
 * visitOr, and the visitor walks the children by count and index.
 */
package com.ellefen.lanlaren.adapter.query;

import com.ellefen.lanlaren.error.AdapterException;

/** The OR of its children. */
public class OrClause extends Clause {
    private final Clause[] children;

    public OrClause(Clause... children) {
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
        visitor.visitOr(this);
    }
}
