/*
 * Writes attribute values through an XMLStreamWriter, so each call must come after the element is
 * started and before any content is written into it.
 */
package com.ellefen.mongodbcloud.adapter.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes the attributes of a schema-map item into the element just started.
 */
public class MetadataWriter
{
    private final XMLStreamWriter writer;

    public MetadataWriter(XMLStreamWriter writer)
    {
        this.writer = writer;
    }

    /**
     * A null value writes no attribute at all, so a reader sees the attribute as absent and falls
     * back to its default.
     */
    public void writeString(String name, String value) throws XMLStreamException
    {
        if (value != null)
            writer.writeAttribute(name, value);
    }

    public void writeInt(String name, int value) throws XMLStreamException
    {
        writer.writeAttribute(name, Integer.toString(value));
    }

    public void writeBoolean(String name, boolean value) throws XMLStreamException
    {
        writer.writeAttribute(name, Boolean.toString(value));
    }
}
