package com.ellefen.mongodbcloud.adapter.metadata;

/**
 * A column as the engine hands it to the adapter.
 */
public interface ColumnMetadata
{
    String getName();

    ColumnDef getColumn();
}
