package com.ellefen.lanlaren.adapter;

import com.ellefen.lanlaren.adapter.metadata.MetaDataNode;
import com.ellefen.lanlaren.error.AdapterException;

/** A nested reference of a row: a record of the referenced object. */
public interface ReferenceSource extends AdapterRecord {
    RowReader getChild(int index) throws AdapterException;

    int getChildCount();

    MetaDataNode getMetadata();
}
