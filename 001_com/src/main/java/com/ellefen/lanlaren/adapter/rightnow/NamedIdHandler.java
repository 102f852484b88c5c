/*
 * Writes named-reference values as SOAP NamedIDValue elements, each holding an optional ID and an
 * optional Name. Reading builds no real value: readObject skips the element and returns a fixed
 * string, readValue returns null, and parseValues consumes nothing. The private constructor leaves
 * INSTANCE as the only instance.
 */
package com.ellefen.lanlaren.adapter.rightnow;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import com.lanlaren.adapter.rightnow.metadata.RightNowMetaDataAttribute;
import com.ellefen.lanlaren.adapter.rightnow.soap.DataType;
import com.ellefen.lanlaren.adapter.rightnow.soap.NamedReference;
import com.ellefen.lanlaren.adapter.rightnow.soap.SoapContext;
import com.ellefen.lanlaren.adapter.rightnow.soap.SoapElementParser;
import com.ellefen.lanlaren.error.AdapterException;

import java.util.List;

public class NamedIdHandler extends RightNowValueHandler {
    static String revision = "$Revision: #4 $";

    public static final RightNowValueHandler INSTANCE = new NamedIdHandler();

    private NamedIdHandler() {
    }

    @Override
    final Object readValue(XMLStreamReader reader, char[] value, RightNowMetaDataAttribute attribute) throws XMLStreamException {
        return null;
    }

    @Override
    public int parseValues(RightNowConnection connection, RightNowMetaDataAttribute attribute, char[] valueString, int offset, int len, List<Object> results, int index) {
          // Returns 0 without touching results, so the slot at index keeps whatever it held and
          // the caller's position does not advance.
          return 0;
    }
    
    @Override
    public Object readObject(XMLStreamReader reader, SoapContext context) throws XMLStreamException {
    	// Placeholder result; the element's content is skipped
    	Object value = "<NAMED_ID>";
    	// Every element read here yields the same constant string, whatever ID or name it holds.
    	SoapElementParser.skipElement(reader);
    	return value;
    }

    @Override
    public void writeSoapValue(Object value, XMLStreamWriter writer, SoapContext context, DataType columnDataType) throws XMLStreamException, AdapterException {
        if (value != null) {
        	// The cast requires a NamedReference; any other non-null type throws
        	// ClassCastException.
        	NamedReference namedId = (NamedReference)value;
            Long id = namedId.getId();
            String name = namedId.getName();

            writer.writeStartElement("ns2", "NamedIDValue", "urn:generic.ws.rightnow.com/v1_2");
            // ID and Name are each left out when null, so a reference with neither produces an
            // empty NamedIDValue element. The ID goes in an attribute and the Name goes in as
            // text.
            if (id != null) {
                writer.writeStartElement("ns3", "ID", "urn:base.ws.rightnow.com/v1_2");
                writer.writeAttribute("id", id.toString());
                writer.writeEndElement();
            }   
            if (name != null) {
                writer.writeStartElement("ns3", "Name", "urn:base.ws.rightnow.com/v1_2");
                writer.writeCharacters(name);
                writer.writeEndElement();
            }
            writer.writeEndElement();
        }
        else {
	        writer.writeAttribute("xsi", "http://www.w3.org/2001/XMLSchema-instance", "nil", "true");
        }
    }
}
