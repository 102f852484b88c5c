package com.ellefen.mongodbcloud.adapter.metadata;

/**
 * A metadata result of the engine that an adapter wraps in its result set.
 */
public class MetaDataResult
{
}
