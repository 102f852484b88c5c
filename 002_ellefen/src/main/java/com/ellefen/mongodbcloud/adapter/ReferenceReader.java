package com.ellefen.mongodbcloud.adapter;

import com.ellefen.mongodbcloud.adapter.metadata.MetaTable;

/**
 * Reader of a referenced (joined) table that reads from its parent's current row.
 */
public interface ReferenceReader extends ResultAccessor
{
    int getNestedCount();

    NestedReader getNested(int index);

    MetaTable getTable();
}
