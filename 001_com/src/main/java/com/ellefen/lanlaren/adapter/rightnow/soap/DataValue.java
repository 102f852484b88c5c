/*
 * Wraps one typed value for the generic DataValue element. The kind, OBJECT by default, picks a
 * RightNowValueHandler that reads the value from a response or writes it into a request.
 * Single-valued kinds use value, and multi-valued kinds use the values list.
 */
package com.ellefen.lanlaren.adapter.rightnow.soap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import com.ellefen.lanlaren.adapter.rightnow.RightNowValueHandler;
import com.ellefen.lanlaren.error.AdapterException;
import com.ellefen.lanlaren.error.ErrorFactory;

import java.util.ArrayList;
import java.util.List;

public class DataValue extends SoapElementParser
{
    DataType kind;
    Object value;
    protected List<Object> values;

    public DataValue()
    {
        values = new ArrayList<Object>();
        kind = DataType.OBJECT;
    }

    public DataValue(DataType kind)
    {
        values = new ArrayList<Object>();
        this.kind = kind;
    }

    public Object getValue()
    {
        return value;
    }

    public void setValue(Object value)
    {
        this.value = value;
    }

    public void setKind(DataType value)
    {
        kind = value;
    }

    public List<Object> getValues()
    {
        return values;
    }

    @Override
    final void parseContent(XMLStreamReader reader, SoapContext cntx)
        throws XMLStreamException
    {
        RightNowValueHandler handler = kind.getHandler();
        // Steps from the DataValue start tag to its content, where the handler expects to begin
        // reading.
        reader.next();
        if(handler != null)
            value = handler.readObject(reader, cntx);
        else
        {
            // A kind with no handler yields a placeholder such as "<" plus the kind's text plus
            // ">". The element is skipped so the reader stays aligned for the end check.
            value = "<" + kind + ">";
            skipElement(reader);
        }
        // After the value, the next event must be DataValue's end tag, or require throws.
        reader.next();
        reader.require(XMLStreamReader.END_ELEMENT, "urn:generic.ws.rightnow.com/v1_2", "DataValue");
    }
    
    public void writeTo(XMLStreamWriter writer, SoapContext cntx) throws XMLStreamException, AdapterException {
		writer.writeStartElement("ns2", "DataValue", "urn:generic.ws.rightnow.com/v1_2");

	 	RightNowValueHandler handler = kind.getHandler();
	 	if (handler != null) {
	 		// Multi-valued kinds write the values list, and all others write the single value.
	 		if (kind.isMultiValued() == false) {
				handler.writeSoapValue(this.value, writer, cntx, kind);
	 		}
	 		else {
	 			handler.writeSoapValue(this.values, writer, cntx, kind);
	 		}
	 	}
	 	else {
			// Unlike reading, which falls back to a placeholder, writing a kind with no handler
			// fails.
			throw ErrorFactory.createException(ErrorFactory.GENERAL_ERROR, "Type is not handled.");
	 	}
	 	
		writer.writeEndElement();
    }
}
