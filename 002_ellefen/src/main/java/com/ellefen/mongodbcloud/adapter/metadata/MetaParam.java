package com.ellefen.mongodbcloud.adapter.metadata;

/**
 * A parameter of an adapter command.
 */
public class MetaParam
{
}
