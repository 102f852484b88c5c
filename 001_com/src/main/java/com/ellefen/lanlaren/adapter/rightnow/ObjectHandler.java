/*
 * Writes GenericObject values as SOAP ObjectValue elements. Each holds an ObjectType block with an
 * optional Namespace and a TypeName, followed by every field, which writes itself through
 * GenericField.writeElement with the same writer and context. Reading only skips: readObject skips
 * the element and returns a fixed string, readValue returns null, and parseValues consumes
 * nothing. The private constructor leaves INSTANCE as the only instance.
 */
package com.ellefen.lanlaren.adapter.rightnow;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import com.lanlaren.adapter.rightnow.metadata.RightNowMetaDataAttribute;
import com.ellefen.lanlaren.adapter.rightnow.soap.DataType;
import com.ellefen.lanlaren.adapter.rightnow.soap.GenericField;
import com.ellefen.lanlaren.adapter.rightnow.soap.GenericObject;
import com.ellefen.lanlaren.adapter.rightnow.soap.SoapContext;
import com.ellefen.lanlaren.adapter.rightnow.soap.SoapElementParser;
import com.ellefen.lanlaren.error.AdapterException;

import java.util.ArrayList;
import java.util.List;

public class ObjectHandler extends RightNowValueHandler {
    static String revision = "$Revision: #1 $";

    public static final RightNowValueHandler INSTANCE = new ObjectHandler();

    private ObjectHandler() {
    }
  
    @Override
    final Object readValue(XMLStreamReader reader, char[] value, RightNowMetaDataAttribute attribute) throws XMLStreamException {
        return null;
    }

    @Override
    public int parseValues(RightNowConnection connection, RightNowMetaDataAttribute attribute, char[] valueString, int offset, int len, List<Object> results, int index) {
        // Returns 0 and leaves results untouched.
        return 0;
    }
    
	@Override
	public Object readObject(XMLStreamReader reader, SoapContext context) throws XMLStreamException {
    	// Placeholder result; the element's content is skipped
    	Object value = "<OBJECT>";
    	SoapElementParser.skipElement(reader);
    	return value;
    }

    @Override
    public void writeSoapValue(Object value, XMLStreamWriter writer, SoapContext context, DataType columnDataType) throws XMLStreamException, AdapterException {
        if (value != null) {
        	writer.writeStartElement("ns2", "ObjectValue", "urn:generic.ws.rightnow.com/v1_2");
            // getObjectType() must return non-null, since both Namespace and TypeName are read
            // from it.
            GenericObject objValue = (GenericObject)value;
            writer.writeStartElement("ns2", "ObjectType", "urn:generic.ws.rightnow.com/v1_2");
            String namespace = objValue.getObjectType().getNamespace();
            if (namespace != null) {
                writer.writeStartElement("ns2", "Namespace", "urn:generic.ws.rightnow.com/v1_2");
                writer.writeCharacters(namespace);
                writer.writeEndElement();
            }
            writer.writeStartElement("ns2", "TypeName", "urn:generic.ws.rightnow.com/v1_2");
            writer.writeCharacters(objValue.getObjectType().getTypeName());
            writer.writeEndElement();
            // ObjectType is closed before the fields, so the fields become siblings of ObjectType
            // inside ObjectValue rather than its children.
            writer.writeEndElement();

            ArrayList<GenericField> fields = objValue.getFields();
            // Fields are written in list order; an empty list leaves ObjectValue holding only
            // ObjectType.
            for (int i = 0, n = fields.size(); i < n; ++i) {
            	fields.get(i).writeElement(writer, context);
            }
            writer.writeEndElement();
        }
        else {
	        // As in the other handlers, null is written as xsi:nil on the element the caller
	        // opened.
	        writer.writeAttribute("xsi", "http://www.w3.org/2001/XMLSchema-instance", "nil", "true");
        }
    }
}
