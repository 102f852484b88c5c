package com.ellefen.lanlaren.adapter.metadata;

import java.io.OutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import com.ellefen.lanlaren.adapter.AdapterImpl;

/**
 * Base of an adapter's metadata cache writer. The cache is XML: objects are elements and the
 * properties of an element are written as its attributes (write*Element name the attribute), so
 * the reading side takes them back with getAttributeValue.
 */
public class AdapterMetaData {
    protected final AdapterImpl errorFactory;
    private XMLStreamWriter writer;

    public AdapterMetaData(AdapterImpl errorFactory) {
        this.errorFactory = errorFactory;
    }

    protected void startDocument(OutputStream output) throws XMLStreamException {
        writer = XMLOutputFactory.newInstance().createXMLStreamWriter(output, "UTF-8");
        writer.writeStartDocument("UTF-8", "1.0");
    }

    protected void endDocument() throws XMLStreamException {
        writer.writeEndDocument();
        writer.flush();
        writer.close();
        writer = null;
    }

    protected void startElement(String name) throws XMLStreamException {
        writer.writeStartElement(name);
    }

    /** An element with no content; its attributes follow. */
    protected void writeEmptyElement(String name) throws XMLStreamException {
        writer.writeEmptyElement(name);
    }

    protected void endElement() throws XMLStreamException {
        writer.writeEndElement();
    }

    /** Declares a namespace on the current element; a null prefix declares the default one. */
    protected void writeNamespace(String prefix, String uri) throws XMLStreamException {
        if (prefix == null)
            writer.writeDefaultNamespace(uri);
        else
            writer.writeNamespace(prefix, uri);
    }

    /** A null value writes nothing. */
    protected void writeElement(String name, String value) throws XMLStreamException {
        if (value != null)
            writer.writeAttribute(name, value);
    }

    protected void writeIntElement(String name, int value) throws XMLStreamException {
        writer.writeAttribute(name, Integer.toString(value));
    }

    protected void writeBooleanElement(String name, boolean value) throws XMLStreamException {
        writer.writeAttribute(name, Boolean.toString(value));
    }

    /** A null value writes nothing. */
    protected void writeQualifiedElement(String prefix, String namespace, String name, String value)
            throws XMLStreamException {
        if (value != null)
            writer.writeAttribute(prefix, namespace, name, value);
    }

    protected void writeQualifiedElement(String prefix, String namespace, String name, boolean value)
            throws XMLStreamException {
        writer.writeAttribute(prefix, namespace, name, Boolean.toString(value));
    }

    protected void writeQualifiedElement(String prefix, String namespace, String name, int value)
            throws XMLStreamException {
        writer.writeAttribute(prefix, namespace, name, Integer.toString(value));
    }
}
