package com.ellefen.mongodbcloud.adapter;

/**
 * A result reader that carries the readers of nested (child) queries.
 */
public interface NestedReader extends ResultReader
{
    int getNestedCount();

    NestedReader getNested(int index);
}
