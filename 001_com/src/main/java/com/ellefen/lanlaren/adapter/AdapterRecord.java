package com.ellefen.lanlaren.adapter;

import com.ellefen.lanlaren.adapter.metadata.MetaDataClassBase;
import com.ellefen.lanlaren.adapter.metadata.MetaDataItem;
import com.ellefen.lanlaren.error.AdapterException;

/** The current row of a reader: its column values and the rows of its nested references. */
public interface AdapterRecord {
    int getColumnCount();

    int getSubQueryCount();

    ReferenceSource getSubQuery(int index) throws AdapterException;

    MetaDataItem getColumn(int index);

    MetaDataClassBase getTableInfo();

    Object getValue(int index) throws AdapterException;
}
