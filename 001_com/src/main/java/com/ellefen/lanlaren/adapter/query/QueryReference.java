package com.ellefen.lanlaren.adapter.query;

import com.ellefen.lanlaren.adapter.metadata.MetaDataNode;

/** A reference (attribute of reference kind) a query follows. */
public class QueryReference {
    private final MetaDataNode reference;

    public QueryReference(MetaDataNode reference) {
        this.reference = reference;
    }

    public MetaDataNode getMetaDataNode() {
        return reference;
    }
}
