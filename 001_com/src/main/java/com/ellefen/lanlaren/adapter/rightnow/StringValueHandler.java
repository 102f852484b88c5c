/*
 * Handles string-typed fields, through the single instance held in INSTANCE. It parses one
 * comma-separated CSV field into a value, quotes a value for query text, and writes a SOAP
 * StringValue element. parseValues uses findFieldEnd to get the field's length, strips surrounding
 * double quotes and collapses doubled ones, and passes the text through DoubleCodec.decode. It
 * stores the result at valueIndex and returns the characters consumed, including one trailing
 * comma.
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

public class StringValueHandler extends RightNowValueHandler
{
	static String revision = "$Revision: #1 $";

	public static final RightNowValueHandler INSTANCE = new StringValueHandler();

	private StringValueHandler()
	{
	}

	@Override
	final Object readValue(XMLStreamReader xmlDataReader, char chars[], RightNowMetaDataAttribute attr)
		throws XMLStreamException
	{
		return null;
	} 

	@Override
	public int parseValues(RightNowConnection session, RightNowMetaDataAttribute attrMD, char chars[], int offset,  
		int end, List<Object> values, int valueIndex)
	{
		Object value = null;
		int len = findFieldEnd(chars,offset,end);

		// An empty field stores null at valueIndex.
		if (len > 0)
		{
			String s;
			// Example: the six-character field "a""b" has its outer quotes removed to give a""b,
			// which is then collapsed to a"b.
			if ((chars[offset] == '"') && (chars[offset + len - 1] == '"'))
			{
				s = new String(chars, offset + 1, len - 2);
				StringBuffer sb = new StringBuffer(s);
				// collapse each pair of doubled quote characters into a single quote character
				int sbLength = s.length();
				for ( int i = 0; i < sbLength; i++)
				{
					if (sb.charAt(i) == '\"' && sb.charAt(i+1) == '\"')
					{
						sb.deleteCharAt(i);
						sbLength--;
					}
				}				
				s = sb.toString();				
			}
			else
			{
				s = new String(chars,offset,len);
			}

			value = DoubleCodec.decode(s);
		}

		values.set(valueIndex,value);

		offset += len;
		// A comma right after the field is consumed too, so "a""b" followed by a comma and more
		// text returns 7.
		boolean startsWithComma = (offset < end) && (chars[offset] == ',');
		return startsWithComma ? len+1 : len;
	} 

	@Override
	public void appendValue(StringBuilder out, Object dataValue)
		throws AdapterException
	{
		// dataValue must not be null. Its toString form is written between single quotes, an inner
		// quote doubled.
		out.append('\'').append(dataValue.toString().replace("'", "''")).append('\'');
	}

	/**
	 * Returns the field's length up to the first comma outside double quotes, or up to end.
	 * Example: "x,y",z gives 5, because the first comma is quoted.
	 */
	@Override
	public int findFieldEnd(char chars[], int offset, int end)
	{
		//look for end, ignore quoted commas
		boolean inQuote = false;
		for (int i = offset; i < end; i++)
		{
			if (chars[i] == '\"')
			{
				inQuote = !inQuote;
			}
			else if (chars[i] == ',' && !inQuote)
			{
				return i - offset;
			}
		}
		return end - offset;
	}
	@Override
	public void writeSoapValue(Object value, XMLStreamWriter xmlDataWriter, SoapContext context, DataType dt)
		throws XMLStreamException, AdapterException
	{
		// A non-String value fails here with a ClassCastException.
		String v = (String)value;
		// Null and empty strings are both written as xsi:nil on the caller's open element, so the
		// two cannot be told apart in the request.
		if (v != null && v.length() != 0)
		{
			xmlDataWriter.writeStartElement("ns2", "StringValue", "urn:generic.ws.rightnow.com/v1_2");
			xmlDataWriter.writeCharacters((String)value);
			xmlDataWriter.writeEndElement();
		}
		else
		{
			xmlDataWriter.writeAttribute("xsi", "http://www.w3.org/2001/XMLSchema-instance", "nil", "true");
		}
	}
}
