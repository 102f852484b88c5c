package com.ellefen.mongodbcloud.adapter;

/**
 * Connection properties of an adapter, parsed from its connection string.
 */
public interface PropertySet
{
    String getProperties();
}
