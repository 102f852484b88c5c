package com.ellefen.lanlaren.adapter;

import com.ellefen.lanlaren.adapter.metadata.MetaDataRoot;
import com.ellefen.lanlaren.adapter.metadata.MetaDataSource;
import com.ellefen.lanlaren.error.AdapterException;

/**
 * An adapter: the factory of its sessions, settings, connections and metadata. The engine
 * creates one by the name in the connection's cloudadapter setting.
 */
public abstract class AdapterRoot {
    /** The session properties for a connection string (with its secret). */
    public abstract RightNowSession openSession(String location) throws AdapterException;

    public abstract AdapterConnection createQuery(AdapterContext context, RightNowSession session,
            MetaDataRoot metadata) throws AdapterException;

    /** The schema-mapping settings for a settings string. */
    public abstract BaseSettings openConnection(String location) throws AdapterException;

    public abstract MetaDataSource createMetadata(BaseSettings settings) throws AdapterException;

    public abstract SchemaInfo createRowSet(MetaDataRoot metadata) throws AdapterException;

    public abstract BaseAdapter createMetadataInfo() throws AdapterException;
}
