package com.ellefen.mongodbcloud.adapter.metadata;

/**
 * A node of the metadata tree: a table whose children are its columns.
 */
public interface MetadataNode
{
    int size();

    Object getChild(int index);
}
