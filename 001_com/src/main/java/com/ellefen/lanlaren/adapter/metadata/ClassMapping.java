package com.ellefen.lanlaren.adapter.metadata;

/**
 * The table a query node reads and the alias the query gives it.
 */
public class ClassMapping {
    private final String alias;
    private final MetaDataClassBase metaData;

    public ClassMapping(String alias, MetaDataClassBase metaData) {
        this.alias = alias;
        this.metaData = metaData;
    }

    public String getAlias() {
        return alias;
    }

    public MetaDataClassBase getMetaData() {
        return metaData;
    }
}
