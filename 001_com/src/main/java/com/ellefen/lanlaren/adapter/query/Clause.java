package com.ellefen.lanlaren.adapter.query;

import com.ellefen.lanlaren.error.AdapterException;

/** A node of a pushed-down filter (WHERE) tree. */
public abstract class Clause {
    public abstract void accept(ClauseVisitor visitor) throws AdapterException;

    /** The column this clause stands for; null for a clause that stands for no column. */
    public ColumnClause getReference() {
        return null;
    }
}
