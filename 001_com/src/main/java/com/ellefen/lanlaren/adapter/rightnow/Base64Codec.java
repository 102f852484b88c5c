/*
 * Converts between bytes and standard Base64 text, and writes binary values into SOAP requests as
 * Base64 elements. Two lookup tables are built once at class load and drive both directions.
 * Encode maps each 6-bit group through ENCODE_TABLE, and decode maps characters back through
 * DECODE_TABLE. DECODE_TABLE is filled from ENCODE_TABLE, so the encoding table's static block has
 * to run first. writeSoapValue encodes the bytes of a BinaryData and emits them as element text.
 */
package com.ellefen.lanlaren.adapter.rightnow;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import com.ellefen.lanlaren.adapter.AdapterImpl;
import com.lanlaren.adapter.rightnow.metadata.RightNowMetaDataAttribute;
import com.ellefen.lanlaren.adapter.rightnow.soap.DataType;
import com.ellefen.lanlaren.adapter.rightnow.soap.SoapContext;
import com.ellefen.lanlaren.error.AdapterException;
import com.ellefen.lanlaren.sql.types.BinaryData;

import java.util.List;

public class Base64Codec extends RightNowValueHandler
{
  static String revision = "$Revision: #2 $";
  
  /**
   * Single shared handler; the private constructor keeps callers from creating others.
   */
  public static final RightNowValueHandler INSTANCE = new Base64Codec();

  private Base64Codec() {}

  @Override
  final Object readValue(XMLStreamReader reader, char[] buffer, RightNowMetaDataAttribute attr)
    throws XMLStreamException
  {
    return null;
  }

  @Override
  public int parseValues(RightNowConnection connection, RightNowMetaDataAttribute attr,
    char[] fieldData, int offset, int end, List<Object> out, int index)
    throws AdapterException
  {
    return LongHandler.INSTANCE.parseValues(connection, 
    attr, fieldData, offset, end, out, index);
  }
  
  /**
   * Holds the 64 alphabet characters in index order: A-Z for 0-25, a-z for 26-51, 0-9 for 52-61,
   * then + and /.
   */
  private static final char[] ENCODE_TABLE = new char[64];
  static {
    int i = 0;
    for (char c = 'A'; c <= 'Z'; ++c)
    {
      ENCODE_TABLE[i++] = c;
    }
    for (char c = 'a'; c <= 'z'; ++c)
    {
      ENCODE_TABLE[i++] = c;
    }
    for (char c = '0'; c <= '9'; ++c)
    {
      ENCODE_TABLE[i++] = c;
    }
    ENCODE_TABLE[i++] = '+';
    ENCODE_TABLE[i++] = '/';
  }
  
  /**
   * Covers every 7-bit character. Characters outside the alphabet, '=' included, stay -1 so decode
   * can reject them.
   */
  private static final byte[] DECODE_TABLE = new byte[128];
  static
  {
    for (int i = 0; i < DECODE_TABLE.length; ++i)
    {
      DECODE_TABLE[i] = (byte)-1;
    }
    for (int i = 0; i < ENCODE_TABLE.length; ++i)
    {
      DECODE_TABLE[ENCODE_TABLE[i]] = (byte)i;
    }
  }
  
  public static byte[] decode(char[] in, int len)
    throws AdapterException
  {
    // The text must come in whole 4-character groups, padding counted, and this is checked before
    // the padding is stripped.
    if ((len % 4) != 0)
      throw AdapterImpl.invalidBase64Length();

    while (len > 0 && in[len - 1] == '=')
    {
      --len;
    }
    
    // Output size comes from the unpadded length: "TWE=" strips to 3 characters, giving 9/4 = 2
    // bytes.
    int olen = (len * 3) / 4;
    byte[] out = new byte[olen];
    int ix = 0;
    int ox = 0;
    while (ix < len)
    {
      char i0 = in[ix++];
      char i1 = in[ix++];
      // A short last group is filled with 'A', which decodes to zero bits. The ox < olen checks
      // below then drop the bytes those zeros would produce: for 3 characters, olen is 2 and o2 is
      // never written.
      char i2 = ix < len ? in[ix++] : 'A';
      char i3 = ix < len ? in[ix++] : 'A';
      // Checked before indexing so that a character above 0x7F cannot run past the 128-entry
      // table.
      if (i0 > 0x7F || i1 > 0x7F || i2 > 0x7F || i3 > 0x7F)
        throw AdapterImpl.invalidBase64Character();
      byte b0 = DECODE_TABLE[i0];
      byte b1 = DECODE_TABLE[i1];
      byte b2 = DECODE_TABLE[i2];
      byte b3 = DECODE_TABLE[i3];
      if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0)
        throw AdapterImpl.invalidBase64Character();
      int o0 = ( b0 <<2) | (b1>>>4);
      int o1 = ((b1 & 0xF)<<4) | (b2>>>2);
      int o2 = ((b2 & 3)<<6) | b3;
      out[ox++] = (byte)o0;
      if (ox < olen)
        out[ox++] = (byte)o1;
      if (ox < olen)
        out[ox++] = (byte)o2;
    }
    return out;
  }
  
  public static char[] encode(byte[] in, int iLen)
  {
    // Calculate output size:
    int oDataLen = (iLen * 4 + 2)/3;      // output length without padding
    int oLen = ((iLen + 2)/3)*4;          // output length including padding
    char[] out = new char[oLen];
    int ix = 0;
    int ox = 0;
    while (ix < iLen)
    {
      int i0 = in[ix++] & 0xFF;
      // Missing trailing bytes count as zero, so the bit arithmetic for the last group still
      // works.
      int i1 = ix < iLen ? in[ix++] & 0xFF : 0;
      int i2 = ix < iLen ? in[ix++] & 0xFF : 0;
      int o0 = i0 >>> 2;
      int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
      int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
      int o3 = i2 & 0x3F;
      out[ox++] = ENCODE_TABLE[o0];
      out[ox++] = ENCODE_TABLE[o1];
      // Positions at or past oDataLen get '='. For two input bytes, oDataLen is 3 and oLen is 4,
      // so "Ma" becomes "TWE="; a single byte ends in two '=' signs.
      out[ox] = ox < oDataLen ? ENCODE_TABLE[o2] : '=';
      ++ox;
      out[ox] = ox < oDataLen ? ENCODE_TABLE[o3] : '=';
      ++ox;
    }
    return out;
  }
  
  @Override
  public void writeSoapValue(Object value, XMLStreamWriter writer, SoapContext context,
      DataType targetType) 
    throws XMLStreamException, AdapterException
  {
    // The value must be a BinaryData. Null writes xsi:nil="true" on the element already open
    // instead of writing a child element.
    if (value != null) {
      byte[] b = ((BinaryData) value).getBytes();
      char[] c = encode(b, b.length);
      String s = new String(c);
      // A non-null value becomes a child element in a fixed namespace holding the padded Base64
      // text. The cast throws ClassCastException for anything that is not BinaryData.
      writer.writeStartElement("ns2", "Base64BinaryValue", "urn:generic.ws.rightnow.com/v1_2");
      writer.writeCharacters(s);
      writer.writeEndElement();
    } else {
      writer.writeAttribute("xsi", "http://www.w3.org/2001/XMLSchema-instance", "nil", "true");
    }
  }
  
}
