package com.ellefen.lanlaren.adapter.metadata;

import java.util.ArrayList;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A table of an adapter's metadata, read back from an Object element of the metadata cache.
 */
public abstract class MetaDataClassBase {
    protected final MetaDataSource source;
    protected String name;
    protected String primaryObject;
    protected boolean embedded;
    protected boolean abstractClass;
    protected boolean hidden;
    protected boolean deprecated;
    protected boolean canQuery;
    protected boolean canInsert;
    protected boolean canUpdate;
    protected boolean canDelete;
    protected final ArrayList<MetaDataItem> items = new ArrayList<MetaDataItem>();

    protected MetaDataClassBase(MetaDataSource source) {
        this.source = source;
    }

    /** Reads the Object element's own attributes (the reader is on its start tag). */
    protected void readAttributes(XMLStreamReader reader) throws XMLStreamException {
        name = reader.getAttributeValue(null, "name");
        canQuery = readBooleanAttribute(reader, null, "canQuery", false);
        canInsert = readBooleanAttribute(reader, null, "canInsert", false);
        canUpdate = readBooleanAttribute(reader, null, "canUpdate", false);
        canDelete = readBooleanAttribute(reader, null, "canDelete", false);
    }

    /** A new column of this table with the given ordinal. */
    protected abstract MetaDataItem createItem(int ordinal);

    /** A node referring to the given column. */
    protected MetaDataNode createAttribute(MetaDataItem item) {
        return new MetaDataNode(this, item);
    }

    /** An attribute read as a boolean ("true", case ignored); dflt when it is absent. */
    protected static boolean readBooleanAttribute(XMLStreamReader reader, String namespace, String localName,
            boolean dflt) {
        String value = reader.getAttributeValue(namespace, localName);
        return value == null ? dflt : Boolean.parseBoolean(value);
    }

    public void setPrimaryObject(String primaryObject) {
        this.primaryObject = primaryObject;
    }

    public String getName() {
        return name;
    }

    public boolean isEmbedded() {
        return embedded;
    }

    public boolean isAbstract() {
        return abstractClass;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isDeprecated() {
        return deprecated;
    }

    public boolean isCreatable() {
        return canInsert;
    }

    public boolean isUpdatable() {
        return canUpdate;
    }

    public boolean isDeletable() {
        return canDelete;
    }

    public int getItemCount() {
        return items.size();
    }

    public MetaDataItem getItem(int index) {
        return items.get(index);
    }

    public MetaDataSource getDatabaseMetaData() {
        return source;
    }
}
