package com.ellefen.mongodbcloud.adapter.metadata;

/**
 * Holds the adapter metadata of a connection.
 */
public class MetaLoader
{
    private final MetaDataBase metaData;

    public MetaLoader(MetaDataBase metaData)
    {
        this.metaData = metaData;
    }

    public MetaDataBase getMetaData()
    {
        return metaData;
    }
}
