package com.ellefen.lanlaren.adapter.query;

import com.ellefen.lanlaren.adapter.metadata.MetaDataField;
import com.ellefen.lanlaren.adapter.metadata.MetaDataRequest;

/**
 * A node of a query tree the engine hands an adapter: the table asked for, its selected columns
 * and its nested references (columns reached through a reference of the table).
 */
public abstract class AdapterQuery {
    protected final MetaDataRequest request;
    protected final MetaDataField[] columns;
    protected final NestedQueryNode[] nested;

    protected AdapterQuery(MetaDataRequest request, MetaDataField[] columns, NestedQueryNode[] nested) {
        this.request = request;
        this.columns = columns;
        this.nested = nested;
    }

    public MetaDataRequest getRequest() {
        return request;
    }

    public int getColumnCount() {
        return columns.length;
    }

    public MetaDataField getColumn(int index) {
        return columns[index];
    }

    public int getNestedCount() {
        return nested.length;
    }

    public NestedQueryNode getNested(int index) {
        return nested[index];
    }
}
