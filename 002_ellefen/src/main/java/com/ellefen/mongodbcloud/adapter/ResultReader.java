package com.ellefen.mongodbcloud.adapter;

/**
 * Rows of an adapter query, read forward.
 */
public interface ResultReader extends ResultAccessor
{
    boolean next();

    void reset();

    boolean hasPendingRows();

    long getAffectedRows();
}
