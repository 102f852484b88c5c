/*
 * Converts boolean column values between the field text read by parseValues, the single character
 * added by appendValue, and a SOAP BooleanValue element. The constructor is private, so INSTANCE
 * is the only instance, and no state is kept between calls.
 */
package com.ellefen.lanlaren.adapter.rightnow;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import com.lanlaren.adapter.rightnow.metadata.RightNowMetaDataAttribute;
import com.ellefen.lanlaren.adapter.rightnow.soap.DataType;
import com.ellefen.lanlaren.adapter.rightnow.soap.SoapContext;
import com.ellefen.lanlaren.error.AdapterException;
import com.ellefen.lanlaren.sql.store.DoubleCodec;

import java.util.List;

public class BooleanHandler extends RightNowValueHandler {
	static String revision = "$Revision: #2 $";
	
	public static final RightNowValueHandler INSTANCE = new BooleanHandler();
	
	private BooleanHandler() {}

	@Override
	final Object readValue(XMLStreamReader reader, char[] value, RightNowMetaDataAttribute attribute) throws XMLStreamException {
		return null;
	}

	@Override
	public int parseValues(RightNowConnection connection, RightNowMetaDataAttribute attribute, char[] valueString, int offset, int len, List<Object> results, int index) {
		// Stays null when the field is empty, so an empty field yields null rather than false.
		Boolean valueBo = null;
		
		int size = findFieldEnd(valueString, offset, len);
		if (size > 0) {
			// Only the first character counts: '1' gives true, and anything else, including 't',
			// gives false.
			if (valueString[offset] == '1')
				valueBo = DoubleCodec.toBoolean(true);
			else
				valueBo = DoubleCodec.toBoolean(false);
		}
		
		results.set(index, valueBo);
		
		// The result also counts one trailing comma, so offset plus the result points at the next
		// field; if the field size is 1 and a comma follows, 2 is returned.
		int newPos = offset + size;
		if (newPos < len && valueString[newPos] == ',')
			++size;
		
		return size;
	}

	@Override
	public void writeSoapValue(Object value, XMLStreamWriter writer, SoapContext context, DataType columnDataType) throws XMLStreamException, AdapterException {
		if (value != null) {
			Boolean boValue = (Boolean)value;
			writer.writeStartElement("ns2", "BooleanValue", "urn:generic.ws.rightnow.com/v1_2");
			writer.writeCharacters((boValue.booleanValue() ? "1" : "0"));
		    writer.writeEndElement();
		}
		else
			writer.writeAttribute("xsi", "http://www.w3.org/2001/XMLSchema-instance", "nil", "true");
	}

	@Override
	public void appendValue(StringBuilder sb, Object value) throws AdapterException {
		// A null value throws NullPointerException here, since unlike writeSoapValue there is no
		// null branch.
		Boolean boValue = (Boolean)value;
		sb.append((boValue.booleanValue() ? '1' : '0'));
	}
	

}
