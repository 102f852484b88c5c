/*
 * Holds a namespace and type name pair read from two required elements of the generic namespace.
 */
package com.ellefen.lanlaren.adapter.rightnow.soap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class QualifiedTypeName
  extends SoapElementParser implements SoapType
{
  protected String namespace;
  protected String typeName;
  
  public String getNamespace()
  {
    return this.namespace;
  }
  
  public void setNamespace(String value)
  {
    this.namespace = value;
  }
  
  public String getTypeName()
  {
    return this.typeName;
  }
  
  public void setTypeName(String value)
  {
    this.typeName = value;
  }
  
  @Override
  final void parseContent(XMLStreamReader rdr, SoapContext ctx)
    throws XMLStreamException
  {
    // Namespace must come before TypeName; after both are read, one more event is read, so the
    // reader moves past the pair.
    this.namespace = parseRequiredString(rdr, ctx, "urn:generic.ws.rightnow.com/v1_2", "Namespace");
    this.typeName = parseRequiredString(rdr, ctx, "urn:generic.ws.rightnow.com/v1_2", "TypeName");
    rdr.next();
  }
}
