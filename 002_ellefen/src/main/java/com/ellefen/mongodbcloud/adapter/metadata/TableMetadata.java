package com.ellefen.mongodbcloud.adapter.metadata;

/**
 * A table as the engine hands it to the adapter.
 */
public interface TableMetadata
{
    MetaTable getNativeTable();

    int getColumnCount();

    ColumnMetadata getColumn(int index);

    ColumnMetadata getColumn(String name);
}
