package com.ellefen.mongodbcloud.adapter.schematool;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import com.ellefen.mongodbcloud.adapter.AdapterContext;
import com.ellefen.mongodbcloud.adapter.metadata.MetadataWriter;

import java.util.ArrayList;

/**
 * Base of the schema-map items; each keeps its own attributes in the schema-map XML.
 */
public abstract class SchemaItem
{
    public abstract void copyFrom(SchemaItem source);

    public abstract void readAttributes(XMLStreamReader reader) throws XMLStreamException;

    public abstract void writeAttributes(MetadataWriter writer) throws XMLStreamException;

    /** Merges the child tables normalized from this item into the new table list. */
    public abstract void mergeNormalized(AdapterContext context, DatabaseInfo database, ArrayList<TableDef> newList);

    protected static int readIntAttribute(XMLStreamReader reader, String namespace, String localName, int defaultValue)
    {
        String value = reader.getAttributeValue(namespace, localName);
        return value == null ? defaultValue : Integer.parseInt(value);
    }
}
