package com.ellefen.lanlaren.adapter.metadata;

/** The metadata the engine holds for one adapter connection. */
public class MetaDataRoot {
    private final MetaDataSource source;

    public MetaDataRoot(MetaDataSource source) {
        this.source = source;
    }

    public MetaDataSource getMetaDataSource() {
        return source;
    }
}
