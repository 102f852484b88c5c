package com.ellefen.lanlaren.adapter;

import com.ellefen.lanlaren.adapter.metadata.MetaDataSource;

/** The schema an adapter's tables belong to, and the metadata model behind it. */
public abstract class SchemaInfo {
    public abstract String getSchemaName();

    public abstract MetaDataSource getMetadataModel();
}
