/*
 * Base for handlers that convert one attribute's values between SOAP XML, comma-separated field
 * text, log output, text buffers and DOM elements. Subclasses supply readValue, parseValues and
 * writeSoapValue. The final helpers here route text output through the overridable appendValue.
 * readObject, reached through the SoapObjectReader interface, reads an element as a string unless
 * a subclass overrides it. The static CSV helpers split field text on commas that sit outside
 * double quotes.
 */
package com.ellefen.lanlaren.adapter.rightnow;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import com.lanlaren.adapter.rightnow.metadata.RightNowMetaDataAttribute;
import com.ellefen.lanlaren.adapter.rightnow.soap.DataType;
import com.ellefen.lanlaren.adapter.rightnow.soap.SoapContext;
import com.ellefen.lanlaren.adapter.rightnow.soap.SoapElementParser;
import com.ellefen.lanlaren.adapter.rightnow.soap.SoapObjectReader;
import com.ellefen.lanlaren.error.AdapterException;
import com.ellefen.lanlaren.sql.lib.LogBuffer;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class RightNowValueHandler implements SoapObjectReader
{
  static String revision = "$Revision: #1 $";
  
  static final char FIELD_SEPARATOR = ',';
  static final char QUOTE_CHAR = '"';

  final void writeValue(LogBuffer out, Object value)
  {
    // Null is logged as the marker <NULL>; other values are logged through toString.
    if (value == null) {
      out.write("<NULL>");
    } else {
      out.write(value.toString());
    }
  }
  
  public void appendValue(StringBuilder buffer, Object value) throws AdapterException
  {
    // The value must be non-null, since toString is called without a check.
    buffer.append(value.toString());
  }

  // Does not revector into appendTypedValue
  final void appendValueAlias(StringBuilder buffer, Object value) throws AdapterException
  {
     this.appendValue(buffer, value);
  }
  
  final void appendTypedValue(RightNowConnection connection, RightNowMetaDataAttribute attr,
    StringBuilder out, Object value) 
    throws AdapterException
  {
    // The connection and attribute are ignored; the text comes from whichever appendValue the
    // subclass provides.
    appendValue(out, value);
  }
  
  final void appendStringValue(RightNowConnection connection, StringBuilder out, Object value)
    throws AdapterException
  {
    out.append(value.toString());
  }
  
  final Element createElementForValue(RightNowConnection connection,
    RightNowMetaDataAttribute attr, Object value, Document doc) 
    throws AdapterException
  {
    // The element is named after the attribute and holds the value's toString text.
    return createTextElement(attr, value.toString(), doc);
  }
  
  final Element createTextElement(RightNowMetaDataAttribute attr, String text, Document doc)
    throws AdapterException
  {
    Element e = doc.createElement(attr.getName());
    e.appendChild(doc.createTextNode(text));
    return e;
  }
  
  abstract Object readValue(XMLStreamReader reader, char[] buffer, RightNowMetaDataAttribute attr) 
    throws XMLStreamException;
  
  public abstract int parseValues(RightNowConnection connection, RightNowMetaDataAttribute attr,
      char[] fieldData, int offset, int end, List<Object> out, int index)
    throws AdapterException;

  /**
   * Stops at the first comma without regard to quotes and returns the field's length. For "12,34"
   * from offset 0 it returns 2; with no comma it returns end - offset.
   */
  public int findFieldEnd(char[] csvData, int offset, int end)
  {
    int idx;
    for (idx = offset; idx < end; idx++) {
      if (csvData[idx] == FIELD_SEPARATOR) {
         return idx - offset;
      }
    }
    return end - offset;
  }
  
  /**
   * Splits on commas outside double quotes into fields, which must have room for every field. A
   * quoted field loses its quotes and its doubled quotes become single ones. Example:
   * a,"b,""c""",d gives a, b,"c" and d. A trailing comma adds no empty last field.
   */
  public static void splitCsvFields(
    char[] charData, int offset, int end, String[] fields)
  {
    int startIdx = offset;
    int n = 0;
    boolean inQuote = false;
    for (int i = offset; i < end; i++) {
      switch(charData[i]) {
        case QUOTE_CHAR:
          // Any quote flips the state, so doubled quotes inside a quoted field flip it twice and
          // leave the following commas still quoted.
          inQuote = !inQuote;
          break;
        case FIELD_SEPARATOR:
          if (!inQuote) {
            fields[n++] = field(charData, startIdx, i);
            // Same as startIdx = i + 1, the first character after the comma.
            startIdx += i - startIdx + 1;
          }
          break;
        default:
          // do nothing
      }
    }
    // A trailing comma leaves startIdx equal to end, so no empty last field is stored.
    if (startIdx < end) {
      fields[n++] = field(charData, startIdx, end);
    }
  }

  private static String field(char[] charData, int start, int end)
  {
    // Quotes are stripped only when the field both starts and ends with one; a lone "" pair yields
    // an empty string.
    if (end - start >= 2 && charData[start] == QUOTE_CHAR && charData[end - 1] == QUOTE_CHAR)
      return new String(charData, start + 1, end - start - 2).replace("\"\"", "\"");
    return new String(charData, start, end - start);
  }

  public Object readObject(XMLStreamReader reader, SoapContext context) 
    throws XMLStreamException
  {
    return SoapElementParser.parseString(reader, context);
  }

  public abstract void writeSoapValue(Object value, XMLStreamWriter writer, SoapContext context,
      DataType targetType) 
    throws XMLStreamException, AdapterException;
  
}
