/*
 * Converts timestamp column values between XML Schema date-time field text, a quoted literal and a
 * SOAP DateTimeValue element. Parsing uses an instance DatatypeFactory created by the private
 * constructor. Output uses a static GMT SimpleDateFormat guarded by locking on itself.
 * formatTimestamp is a separate path that adds milliseconds with its own formatter, and parsed
 * values are java.sql.Timestamp objects.
 */
package com.ellefen.lanlaren.adapter.rightnow;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import com.lanlaren.adapter.rightnow.metadata.RightNowMetaDataAttribute;
import com.ellefen.lanlaren.adapter.rightnow.soap.DataType;
import com.ellefen.lanlaren.adapter.rightnow.soap.SoapContext;
import com.ellefen.lanlaren.error.AdapterException;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public class DateTimeHandler extends RightNowValueHandler {
	static String revision = "$Revision: #1 $";
	
	/**
	 * INSTANCE is built before the static block below assigns dateTimeFormat; this works only
	 * because the constructor never touches that field.
	 */
	public static final RightNowValueHandler INSTANCE = new DateTimeHandler();

	private DatatypeFactory datatypeFactory;

	private static SimpleDateFormat dateTimeFormat;
	static {
		dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		dateTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	}
	
	private DateTimeHandler() {
		try {
			datatypeFactory = DatatypeFactory.newInstance();
		} catch (DatatypeConfigurationException e) {
			// The constructor runs while the class initializes INSTANCE, so this exception
			// surfaces as ExceptionInInitializerError on first use of the class, carrying only the
			// original message.
			throw new RuntimeException(e.getMessage());
		}
	}

	@Override
	final Object readValue(XMLStreamReader reader, char[] value, RightNowMetaDataAttribute attribute) throws XMLStreamException {
		return null;
	}

	
	public static String formatTimestamp(long millis) {
		Timestamp ts = new Timestamp(millis);
		// A new formatter per call means nothing is shared, so no lock is needed; 1500 millis
		// gives a time part ending in 00:00:01.500Z.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return dateFormat.format(ts);
	}
	

	public static String formatDateTime(Object value) throws AdapterException{
		String formatted = null;
		// Seconds only: any milliseconds in the value are dropped, unlike formatTimestamp.
		synchronized (dateTimeFormat) {
			formatted = dateTimeFormat.format(value);
		}
		return formatted;
		
	}
	
	@Override
	public void appendValue(StringBuilder sb, Object value) throws AdapterException {
		String formatted = formatDateTime(value);
		sb.append("'" + formatted + "'");
		
	}
	
	
	@Override
	public int parseValues(RightNowConnection connection, RightNowMetaDataAttribute attribute, char[] valueString, int offset, int len, List<Object> results, int index) {
		Timestamp valueBo = null;
		
		int size = findFieldEnd(valueString, offset, len);
		if (size > 0) {
			String date = new String(valueString, offset, size);
			// Throws IllegalArgumentException when the text is not a valid XML Schema lexical
			// date-time. Text without a zone offset is read in the default time zone by
			// toGregorianCalendar.
			XMLGregorianCalendar xmlDate = datatypeFactory.newXMLGregorianCalendar(date);
			long millis = xmlDate.toGregorianCalendar().getTimeInMillis();
			valueBo = new Timestamp(millis);
		}
		
		results.set(index, valueBo);
		
		int newPos = offset + size;
		if (newPos < len && valueString[newPos] == ',')
			++size;
		
		return size;
	}


	@Override
	public void writeSoapValue(Object value, XMLStreamWriter writer, SoapContext context, DataType columnDataType) throws XMLStreamException, AdapterException {
		if (value != null) {
			String stringValue = formatDateTime(value);
			writer.writeStartElement("ns2", "DateTimeValue", "urn:generic.ws.rightnow.com/v1_2");
			writer.writeCharacters(stringValue);
		    writer.writeEndElement();
		    }
		else
			writer.writeAttribute("xsi", "http://www.w3.org/2001/XMLSchema-instance", "nil", "true");
	}
}
