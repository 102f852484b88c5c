/*
 * Base for parsed service objects: it holds the numeric id, name and created and updated
 * timestamps, reads the leading ID element, and has an empty writeTo that subclasses override to
 * write themselves.
 */
package com.ellefen.lanlaren.adapter.rightnow.soap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import com.ellefen.lanlaren.error.AdapterException;

import javax.xml.datatype.XMLGregorianCalendar;

public class BaseObject
  extends SoapElementParser
{
  protected Long id;
  protected String name;
  protected XMLGregorianCalendar createdTime;
  protected XMLGregorianCalendar updatedTime;
  
  public Long getId()
  {
    return this.id;
  }
  
  public void setId(Long value)
  {
    this.id = value;
  }
  
  public String getName()
  {
    return this.name;
  }
  
  public void setName(String value)
  {
    this.name = value;
  }
  
  public XMLGregorianCalendar getCreatedTime()
  {
    return this.createdTime;
  }
  
  public void setCreatedTime(XMLGregorianCalendar value)
  {
    this.createdTime = value;
  }
  
  public XMLGregorianCalendar getUpdatedTime()
  {
    return this.updatedTime;
  }
  
  public void setUpdatedTime(XMLGregorianCalendar value)
  {
    this.updatedTime = value;
  }
  
  @Override
  void parseContent(XMLStreamReader rdr, SoapContext ctx)
    throws XMLStreamException, AdapterException
  {
    // The reader must sit just before the ID element, and that element must be empty, since the
    // event after its start tag has to be its end tag. Its id attribute must parse as a long, or
    // Long.valueOf throws NumberFormatException.
    rdr.next();
    rdr.require(XMLStreamReader.START_ELEMENT, "urn:base.ws.rightnow.com/v1_2", "ID");
    
    this.id = Long.valueOf(rdr.getAttributeValue(null, "id"));
    rdr.next();
    rdr.require(XMLStreamReader.END_ELEMENT, "urn:base.ws.rightnow.com/v1_2", "ID");
  }

  /**
   * Writes nothing here, so a subclass that does not override it adds no element to a request.
   */
  public void writeTo(XMLStreamWriter wtr, SoapContext ctx)
    throws XMLStreamException, AdapterException
  {}
}
