package com.ellefen.mongodbcloud.adapter.metadata;

/**
 * Base of the object an adapter hands the engine to name its metadata in SQL.
 */
public abstract class TypeInfoBase
{
}
