/*
 * Converts date column values between field text, a quoted literal for appendValue, and a SOAP
 * DateValue element. Parsing goes through DateUtil and DoubleCodec. Formatting uses one static
 * SimpleDateFormat shared by appendValue, formatDate and writeSoapValue, so every use locks on it.
 * The constructor is private and the single instance is INSTANCE.
 */
package com.ellefen.lanlaren.adapter.rightnow;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import com.lanlaren.adapter.rightnow.metadata.RightNowMetaDataAttribute;
import com.ellefen.lanlaren.adapter.rightnow.soap.DataType;
import com.ellefen.lanlaren.adapter.rightnow.soap.SoapContext;
import com.ellefen.lanlaren.error.AdapterException;
import com.ellefen.lanlaren.sql.DateUtil;
import com.ellefen.lanlaren.sql.store.DoubleCodec;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.List;

public class DateHandler extends RightNowValueHandler {
	static String revision = "$Revision: #1 $";
	
	@Override
	public void appendValue(StringBuilder sb, Object value) throws AdapterException {
		String formatted = null;
		// SimpleDateFormat keeps mutable state while formatting, so every concurrent caller must
		// hold the lock on dateFormat.
		synchronized (dateFormat) {
			formatted = dateFormat.format(value);
			sb.append("'" + formatted + "'");
		}
	}
	
	private static SimpleDateFormat dateFormat;
	static {
		// No time zone is set, so the day is taken in the JVM default zone; the output is a
		// four-digit year, month and day followed by a literal Z.
		dateFormat = new SimpleDateFormat("yyyy-MM-dd'Z'");
	}
	
	public static String formatDate(Object value) throws AdapterException{
		
		synchronized (dateFormat) {
			return dateFormat.format(value);
		}
		
	}
	
	public static final RightNowValueHandler INSTANCE = new DateHandler();
	
	private DateHandler() {}

	@Override
	final Object readValue(XMLStreamReader reader, char[] value, RightNowMetaDataAttribute attribute) throws XMLStreamException {
		return null;
	}

	@Override
	public int parseValues(RightNowConnection connection, RightNowMetaDataAttribute attribute, char[] valueString, int offset, int len, List<Object> results, int index) throws AdapterException {
		Date valueBo = null;
		
		int size = findFieldEnd(valueString, offset, len);
		if (size > 0) {
			String date = new String(valueString, offset, size);
			valueBo = DoubleCodec.toDate(DateUtil.parseDate(date).getTime());	
		}
		
		results.set(index, valueBo);
		
		// As in the other scalar handlers, the returned size includes one trailing comma, so the
		// caller can step straight to the next field.
		int newPos = offset + size;
		if (newPos < len && valueString[newPos] == ',')
			++size;
		
		return size;
	}

	@Override
	public void writeSoapValue(Object value, XMLStreamWriter writer, SoapContext context, DataType columnDataType) throws XMLStreamException, AdapterException {
		if (value != null) {
			String stringValue = formatDate(value);
			writer.writeStartElement("ns2", "DateValue", "urn:generic.ws.rightnow.com/v1_2");
			writer.writeCharacters(stringValue);
		    writer.writeEndElement();
		}
		else
			writer.writeAttribute("xsi", "http://www.w3.org/2001/XMLSchema-instance", "nil", "true");
	}
}
