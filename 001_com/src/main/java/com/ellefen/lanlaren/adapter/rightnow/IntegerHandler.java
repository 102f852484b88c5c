/*
 * Converts integer column values between signed decimal field text and a SOAP IntegerValue
 * element. parseValues measures the field, parseSigned strips an optional sign, parseDigits builds
 * the number, and DoubleCodec.toInteger boxes the result. readValue yields null, and the private
 * constructor leaves INSTANCE as the only instance.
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

public class IntegerHandler extends RightNowValueHandler {
	static String revision = "$Revision: #1 $";
	
	public static final RightNowValueHandler INSTANCE = new IntegerHandler();
	
	private IntegerHandler() {}

	@Override
	final Object readValue(XMLStreamReader reader, char[] value, RightNowMetaDataAttribute attribute) throws XMLStreamException {
		return null;
	}

	@Override
	public int parseValues(RightNowConnection connection, RightNowMetaDataAttribute attribute, char[] valueString, int offset, int len, List<Object> results, int index) {
		Integer valueBo = null;
		
		int size = findFieldEnd(valueString, offset, len);
		if (size > 0)
			valueBo = DoubleCodec.toInteger(parseSigned(valueString, offset, size));
		
		results.set(index, valueBo);
		
		int newPos = offset + size;
		if (newPos < len && valueString[newPos] == ',')
			++size;
		
		return size;
	}


	
	/**
	 * For "-42" with len 3, the digits "42" are parsed with len 2 to give 42, which is negated to
	 * -42. A lone sign leaves zero digits and returns 0.
	 */
	static int parseSigned(char[] valueString, int offset, int len) {
		if (valueString[offset] == '-') 
			return -parseDigits(valueString, offset+1, len-1);
		if (valueString[offset] == '+') 
			return parseDigits(valueString, offset+1, len-1);
		return parseDigits(valueString, offset, len);
	}

	static int parseDigits(char[] value, int offset, int len) {
		int result = 0;
		int base = 10;
		
		// The switch has only a default branch, so the loop runs for every len; when len is 0 the
		// result is 0.
		switch (len) {
		default:
			for (int i = 0; i < len; ++i) {
				if (value[i+offset] < '0' || value[i+offset] > '9')
					throw new NumberFormatException();
				// Masking with 0xf maps '0' through '9' to 0 through 9. The multiply is unchecked,
				// so a value beyond the int range wraps without error.
				result = result * base + (value[i+offset] & 0xf);
			}
		}
		return result;
	}

	@Override
	public void writeSoapValue(Object value, XMLStreamWriter writer, SoapContext context, DataType columnDataType) throws XMLStreamException, AdapterException {
		if (value != null) {
			writer.writeStartElement("ns2", "IntegerValue", "urn:generic.ws.rightnow.com/v1_2");
			writer.writeCharacters(((Integer)value).toString());
			writer.writeEndElement();
		}
		else
			writer.writeAttribute("xsi", "http://www.w3.org/2001/XMLSchema-instance", "nil", "true");
	}
}
