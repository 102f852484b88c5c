/*
 * Converts long column values between signed decimal field text and SOAP XML. Parsing mirrors
 * IntegerHandler with long arithmetic, through parseSignedLong and parseDigitsLong, and stores a
 * boxed Long in results. Writing chooses between an IDValue element and a LongValue element from
 * the column's data type. The private constructor leaves INSTANCE as the only instance.
 */
package com.ellefen.lanlaren.adapter.rightnow;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import com.lanlaren.adapter.rightnow.metadata.RightNowMetaDataAttribute;
import com.ellefen.lanlaren.adapter.rightnow.soap.DataType;
import com.ellefen.lanlaren.adapter.rightnow.soap.SoapContext;
import com.ellefen.lanlaren.error.AdapterException;

import java.util.List;

public class LongHandler extends RightNowValueHandler {
	static String revision = "$Revision: #1 $";
	
	public static final RightNowValueHandler INSTANCE = new LongHandler();
	
	private LongHandler() {}

	@Override
	final Object readValue(XMLStreamReader reader, char[] value, RightNowMetaDataAttribute attribute) throws XMLStreamException {
		return null;
	}

	@Override
	public int parseValues(RightNowConnection connection, RightNowMetaDataAttribute attribute, char[] valueString, int offset, int len, List<Object> results, int index) {
		Long valueBo = null;
		
		int size = findFieldEnd(valueString, offset, len);
		if (size > 0)
			valueBo = parseSignedLong(valueString, offset, size);
		
		results.set(index, valueBo);
		
		int newPos = offset + size;
		if (newPos < len && valueString[newPos] == ',')
			++size;
		
		return size;
	}


	
	/**
	 * A leading '-' or '+' is consumed before the digits. Any other non-digit makes
	 * parseDigitsLong throw NumberFormatException, which is unchecked and passes out of
	 * parseValues.
	 */
	static long parseSignedLong(char[] valueString, int offset, int len) {
		if (valueString[offset] == '-') 
			return -parseDigitsLong(valueString, offset+1, len-1);
		if (valueString[offset] == '+') 
			return parseDigitsLong(valueString, offset+1, len-1);
		return parseDigitsLong(valueString, offset, len);
	}

	static long parseDigitsLong(char[] value, int offset, int len) {
		long result = 0;
		int base = 10;
		
		switch (len) {
		default:
			for (int i = 0; i < len; ++i) {
				if (value[i+offset] < '0' || value[i+offset] > '9')
					throw new NumberFormatException();
				// Each step multiplies by ten and adds the digit, so "907" goes 9, 90, 907; a
				// value past the long range wraps silently.
				result = result * base + (value[i+offset] & 0xf);
			}
		}
		return result;
	}

	@Override
	public void writeSoapValue(Object value, XMLStreamWriter writer, SoapContext context, DataType columnDataType) throws XMLStreamException, AdapterException {
		if (value != null) {
			Long longValue = (Long)value;
			// the data type with ordinal 9 is written as an ID reference
			if (columnDataType.ordinal() == 9) {
	        	writer.writeStartElement("ns2", "IDValue", "urn:generic.ws.rightnow.com/v1_2");
	        	// The number goes into an id attribute with no text content, whereas LongValue
	        	// carries it as element text.
	        	writer.writeAttribute("id", longValue.toString());
			} else {
	        	writer.writeStartElement("ns2", "LongValue", "urn:generic.ws.rightnow.com/v1_2");
	        	writer.writeCharacters(longValue.toString());
			}
			writer.writeEndElement();
		}
		else
			writer.writeAttribute("xsi", "http://www.w3.org/2001/XMLSchema-instance", "nil", "true");
	}
}
