/*
 * Reads and writes one named, typed field: the name and dataType attributes plus a single
 * DataValue child. Parsing requires the element to hold exactly one DataValue and then end.
 * Writing emits the same shape, with an xsi:nil DataValue when no value is set.
 */
package com.ellefen.lanlaren.adapter.rightnow.soap;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import com.ellefen.lanlaren.error.AdapterException;

public class GenericField extends SoapElementParser {
	protected DataValue dataValue;
	protected DataType dataType;
	protected String name;

	public DataValue getDataValue() {
		return dataValue;
	}

	public void setDataValue(DataValue dataValue) {
		this.dataValue = dataValue;
	}

	public DataType getDataType() {
		return dataType;
	}

	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	final void parseContent(XMLStreamReader streamReader, SoapContext context) throws XMLStreamException {
		name = streamReader.getAttributeValue(null, "name");
		// The type is read before the value because DataValue is constructed with it.
		dataType = DataType.fromString(streamReader.getAttributeValue(null, "dataType"));
		// next() must land directly on DataValue; any other event, including whitespace text,
		// makes require throw.
		streamReader.next();
		streamReader.require(XMLStreamConstants.START_ELEMENT, "urn:generic.ws.rightnow.com/v1_2", "DataValue");
		dataValue = new DataValue(dataType);
		dataValue.parseContent(streamReader, context);
		// After DataValue ends, the very next event must be this GenericFields end tag.
		streamReader.next();
		streamReader.require(XMLStreamConstants.END_ELEMENT, "urn:generic.ws.rightnow.com/v1_2", "GenericFields");
	}

	public void writeElement(XMLStreamWriter streamWriter, SoapContext context) throws XMLStreamException, AdapterException {
		streamWriter.writeStartElement("ns2", "GenericFields", "urn:generic.ws.rightnow.com/v1_2");
		streamWriter.writeAttribute("dataType", dataType.getName());
		streamWriter.writeAttribute("name", name);
		if (dataValue != null) {
			dataValue.writeTo(streamWriter, context);
		}
		else {
			streamWriter.writeStartElement("ns2", "DataValue", "urn:generic.ws.rightnow.com/v1_2");
			// When called from GenericObject.writeTo, the xsi prefix is the one declared on the
			// enclosing RNObjects element.
			streamWriter.writeAttribute("xsi", "http://www.w3.org/2001/XMLSchema-instance", "nil", "true");
			streamWriter.writeEndElement();
		}
		streamWriter.writeEndElement();
	}
}
