package com.ellefen.mongodbcloud.adapter.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Base of the metadata objects: a name, plus the XML attributes each object keeps in the native
 * metadata file. Subclasses add their own attributes in readXml/writeXml and call super.
 */
public abstract class MetaObject
{
    protected String name;

    public String getName()
    {
        return name;
    }

    protected void copyFrom(MetaObject other)
    {
        name = other.name;
    }

    /** Reads this object's attributes from the element the reader stands on; subclasses call super. */
    protected void readXml(XMLStreamReader reader) throws XMLStreamException
    {
        String value = reader.getAttributeValue(null, "name");
        if (value != null)
            name = value;
    }

    /**
     * Writes the attributes readXml reads into the element just started; the metadata writer
     * calls it before writeXml.
     */
    void writeStandardXml(XMLStreamWriter writer) throws XMLStreamException
    {
        if (name != null)
            writer.writeAttribute("name", name);
    }

    /** Writes the subclass's own attributes into the element just started. */
    protected void writeXml(XMLStreamWriter writer) throws XMLStreamException
    {
    }

    protected static boolean readBooleanAttribute(XMLStreamReader reader, String namespace, String localName, boolean defaultValue)
    {
        String value = reader.getAttributeValue(namespace, localName);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    protected static int readIntAttribute(XMLStreamReader reader, String namespace, String localName, int defaultValue)
    {
        String value = reader.getAttributeValue(namespace, localName);
        return value == null ? defaultValue : Integer.parseInt(value);
    }
}
