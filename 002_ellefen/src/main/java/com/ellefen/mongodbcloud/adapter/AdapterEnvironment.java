/*
 * Holds the logger, metadata loader and metadata options a new session gets; the constructor
 * stores the three references in final fields and each getter returns one of them unchanged.
 */
package com.ellefen.mongodbcloud.adapter;

import com.ellefen.mongodbcloud.adapter.metadata.MetaLoader;
import com.ellefen.mongodbcloud.adapter.metadata.MetaOptions;

import java.util.logging.Logger;

/**
 * What the engine gives a new session: its logger, the metadata and the metadata options.
 */
public class AdapterEnvironment
{
    private final Logger logger;
    private final MetaLoader metaLoader;
    private final MetaOptions metaOptions;

    /**
     * The arguments are stored as given with no null checks, so a null argument comes back from
     * the matching getter.
     */
    public AdapterEnvironment(Logger logger, MetaLoader metaLoader, MetaOptions metaOptions)
    {
        this.logger = logger;
        this.metaLoader = metaLoader;
        this.metaOptions = metaOptions;
    }

    public Logger getLogger()
    {
        return logger;
    }

    public MetaLoader getMetaLoader()
    {
        return metaLoader;
    }

    public MetaOptions getMetaOptions()
    {
        return metaOptions;
    }
}
