package com.ellefen.lanlaren.adapter.metadata;

/** A selected column of a query: the metadata item it reads. */
public class MetaDataField {
    private final MetaDataItem item;

    public MetaDataField(MetaDataItem item) {
        this.item = item;
    }

    public MetaDataItem getMetaDataItem() {
        return item;
    }
}
