package com.ellefen.lanlaren.adapter.query;

import com.ellefen.lanlaren.adapter.metadata.MetaDataField;
import com.ellefen.lanlaren.adapter.metadata.MetaDataRequest;

/** Columns of an object reached through a reference of the parent's table. */
public class NestedQueryNode extends AdapterQuery {
    private final QueryReference query;

    public NestedQueryNode(QueryReference query, MetaDataRequest request, MetaDataField[] columns,
            NestedQueryNode[] nested) {
        super(request, columns, nested);
        this.query = query;
    }

    /** The reference followed. */
    public QueryReference getQuery() {
        return query;
    }
}
