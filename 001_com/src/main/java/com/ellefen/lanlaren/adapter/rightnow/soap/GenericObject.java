/*
 * Reads and writes a generic record made of BaseObject's own content, an ObjectType, then any
 * number of GenericFields children. Parsing is strict: ObjectType must come directly after the
 * base part and every later child element must be GenericFields, or require throws. writeTo
 * produces the matching RNObjects element with an xsi:type of ns2:GenericObject, an optional ID,
 * the ObjectType, and each field through GenericField.writeElement.
 */
package com.ellefen.lanlaren.adapter.rightnow.soap;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import com.ellefen.lanlaren.error.AdapterException;

import java.util.ArrayList;

public class GenericObject extends BaseObject {
	protected QualifiedTypeName objectType;
	protected ArrayList<GenericField> fields = new ArrayList<GenericField>();

	public QualifiedTypeName getObjectType() {
		return objectType;
	}

	public void setObjectType(QualifiedTypeName objectType) {
		this.objectType = objectType;
	}

	public ArrayList<GenericField> getFields() {
		return fields;
	}

	@Override
	final void parseContent(XMLStreamReader streamReader, SoapContext context) throws XMLStreamException, AdapterException {
		// BaseObject reads its part first; the next event must then be the ObjectType start tag.
		super.parseContent(streamReader, context);
		streamReader.next();
		streamReader.require(XMLStreamConstants.START_ELEMENT, "urn:generic.ws.rightnow.com/v1_2", "ObjectType");
		objectType = new QualifiedTypeName();
		objectType.parseContent(streamReader, context);
		// Collects fields in document order until the RNObjects end tag; whitespace and other
		// non-element events are passed over.
		while (true) {
			int eventType = streamReader.next();
			if (eventType == XMLStreamConstants.END_ELEMENT) {
				break;
			}
			if (eventType == XMLStreamConstants.START_ELEMENT) {
				streamReader.require(XMLStreamConstants.START_ELEMENT, "urn:generic.ws.rightnow.com/v1_2", "GenericFields");
				GenericField field = new GenericField();
				field.parseContent(streamReader, context);
				fields.add(field);
			}
		}
		streamReader.require(XMLStreamConstants.END_ELEMENT, "urn:messages.ws.rightnow.com/v1_2", "RNObjects");
	}

	@Override
	public void writeTo(XMLStreamWriter streamWriter, SoapContext context) throws XMLStreamException, AdapterException {
		// RNObjects is written without a prefix or namespace, and declares xsi here for the nested
		// type and nil attributes.
		streamWriter.writeStartElement("RNObjects");
		streamWriter.writeNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
		streamWriter.writeAttribute("xsi", "http://www.w3.org/2001/XMLSchema-instance", "type", "ns2:GenericObject");
		// ID is omitted for a null id; otherwise the value goes in an id attribute rather than as
		// text.
		if (id != null) {
			streamWriter.writeStartElement("ns3", "ID", "urn:base.ws.rightnow.com/v1_2");
			streamWriter.writeAttribute("id", id.toString());
			streamWriter.writeEndElement();
		}
		streamWriter.writeStartElement("ns2", "ObjectType", "urn:generic.ws.rightnow.com/v1_2");
		// Namespace is optional, while TypeName is always written.
		if (objectType.namespace != null) {
			streamWriter.writeStartElement("ns2", "Namespace", "urn:generic.ws.rightnow.com/v1_2");
			streamWriter.writeCharacters(objectType.namespace);
			streamWriter.writeEndElement();
		}
		streamWriter.writeStartElement("ns2", "TypeName", "urn:generic.ws.rightnow.com/v1_2");
		streamWriter.writeCharacters(objectType.typeName);
		streamWriter.writeEndElement();
		streamWriter.writeEndElement();
		for (int i = 0, size = fields.size(); i < size; i++) {
			GenericField field = fields.get(i);
			field.writeElement(streamWriter, context);
		}
		streamWriter.writeEndElement();
	}
}
