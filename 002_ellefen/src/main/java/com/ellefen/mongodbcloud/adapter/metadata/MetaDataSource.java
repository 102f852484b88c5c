package com.ellefen.mongodbcloud.adapter.metadata;

/**
 * The engine's source of metadata resources, handed to the metadata and the sessions.
 */
public class MetaDataSource
{
}
