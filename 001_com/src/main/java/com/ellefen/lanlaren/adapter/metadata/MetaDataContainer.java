package com.ellefen.lanlaren.adapter.metadata;

/**
 * A named pseudo-table: an adapter command and its fields.
 */
public class MetaDataContainer {
    protected String name;
    private MetaDataFieldBase[] fields;

    public String getName() {
        return name;
    }

    public MetaDataFieldBase[] getFields() {
        return fields;
    }

    public void setFields(MetaDataFieldBase[] fields) {
        this.fields = fields;
    }
}
