/*
 * Wraps one request column as a leaf of a filter tree. Because getReference returns the clause
 * itself, code holding an operand Clause can reach its column.
 */
package com.ellefen.lanlaren.adapter.query;

import com.ellefen.lanlaren.adapter.metadata.MetaDataColumn;
import com.ellefen.lanlaren.adapter.metadata.MetaDataItem;
import com.ellefen.lanlaren.error.AdapterException;

/** A column of the queried table. */
public class ColumnClause extends Clause {
    private final MetaDataColumn column;

    public ColumnClause(MetaDataColumn column) {
        this.column = column;
    }

    /** The metadata item of the column. */
    public MetaDataItem getMetadata() {
        return column.getMetaDataItem();
    }

    @Override
    public ColumnClause getReference() {
        return this;
    }

    /**
     * Dispatches to visitColumn; a leaf has no children to pass on.
     */
    @Override
    public void accept(ClauseVisitor visitor) throws AdapterException {
        visitor.visitColumn(this);
    }
}
