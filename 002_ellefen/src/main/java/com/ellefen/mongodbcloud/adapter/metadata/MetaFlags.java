package com.ellefen.mongodbcloud.adapter.metadata;

/**
 * Flags of a column change (DDL; no adapter takes it yet).
 */
public class MetaFlags
{
}
