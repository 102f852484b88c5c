/*
 * Holds a report definition read from a SOAP response and writes the report back as a request
 * element. parseContent reads the ID, the lookup name and two timestamps in a fixed order, then
 * collects column and filter elements until the enclosing end tag. writeTo emits only the ID and
 * the filters. The static typeNames table maps six numeric type codes to type names.
 */
package com.ellefen.lanlaren.adapter.rightnow.soap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import com.ellefen.lanlaren.error.AdapterException;
import com.ellefen.lanlaren.error.ErrorFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

public class AnalyticsReport
  extends BaseObject
{
  protected List<ReportColumn> columns;
  protected List<ReportFilter> filters;
  protected String reportName;
  private DatatypeFactory datatypeFactory;
  /**
   * Filled once by the static block at the end of the class; the keys are boxed longs, so a lookup
   * must pass a Long, not an Integer, or it finds nothing.
   */
  static final HashMap<Long, String> typeNames = new HashMap();
  
  AnalyticsReport()
  {
    this.columns = new ArrayList();
    this.filters = new ArrayList();
    try
    {
      // One factory per report turns the timestamp strings into calendars; a configuration failure
      // is rethrown unchecked, carrying only its message.
      this.datatypeFactory = DatatypeFactory.newInstance();
    }
    catch (DatatypeConfigurationException e)
    {
      throw new RuntimeException(e.getMessage());
    }
  }
  
  public List<ReportColumn> getColumns()
  {
    // Rebuilds the list if it was set to null; getFilters has no such guard.
    if (this.columns == null) {
      this.columns = new ArrayList();
    }
    return this.columns;
  }
  
  public List<ReportFilter> getFilters()
  {
    return this.filters;
  }
  
  public String getReportName()
  {
    return this.reportName;
  }
  
  public void setReportName(String value)
  {
    this.reportName = value;
  }
  
  @Override
  final void parseContent(XMLStreamReader rdr, SoapContext ctx)
    throws XMLStreamException, AdapterException
  {
    // The base parse consumes the ID element. LookupName, CreatedTime and UpdatedTime must then
    // follow in exactly this order, and a timestamp that is not a valid lexical dateTime makes
    // newXMLGregorianCalendar throw IllegalArgumentException.
    super.parseContent(rdr, ctx);
    this.name = parseRequiredString(rdr, ctx, "urn:base.ws.rightnow.com/v1_2", "LookupName");
    String s = parseRequiredString(rdr, ctx, "urn:base.ws.rightnow.com/v1_2", "CreatedTime");
    this.createdTime = this.datatypeFactory.newXMLGregorianCalendar(s);
    s = parseRequiredString(rdr, ctx, "urn:base.ws.rightnow.com/v1_2", "UpdatedTime");
    this.updatedTime = this.datatypeFactory.newXMLGregorianCalendar(s);
    // The loop stops at the first end tag it meets, so each child parser must leave the reader on
    // its own end tag; otherwise that tag ends the loop early.
    for (int event = rdr.next(); event != XMLStreamReader.END_ELEMENT; event = rdr.next()) {
      if (event == XMLStreamReader.START_ELEMENT) {
        String name = rdr.getLocalName();
        if (name.equals("Columns"))
        {
          ReportColumn col = new ReportColumn();
          col.parseContent(rdr, ctx);
          this.columns.add(col);
        }
        else if (name.equals("Filters"))
        {
          // Only filters whose xsi:type ends in AnalyticsReportFilter are accepted; any other type,
          // or none, aborts the parse.
          s = rdr.getAttributeValue("http://www.w3.org/2001/XMLSchema-instance", "type");
          if (s == null || !s.endsWith("AnalyticsReportFilter")) {
            throw ErrorFactory.create(ErrorFactory.GENERAL_ERROR, "Unsupported Filter Type: " + s);
          }
          ReportFilter filter = new ReportFilter();
          filter.parseContent(rdr, ctx);
          this.filters.add(filter);
        }
        else if (name.equals("Name"))
        {
          this.reportName = parseString(rdr, ctx);
        }
        else if (name.equals("Names"))
        {
          // The Names element is skipped whole, while Name above sets the report name.
          skipElement(rdr);
        }
      }
    }
    // After the loop the reader must be on the RNObjects end tag in the messages namespace, or
    // require throws.
    rdr.require(XMLStreamReader.END_ELEMENT, "urn:messages.ws.rightnow.com/v1_2", "RNObjects");
  }
  
  @Override
  public void writeTo(XMLStreamWriter wtr, SoapContext ctx)
    throws XMLStreamException, AdapterException
  {
    // Only the ID and the filters are written; columns and the report name are not sent. id must
    // be set, since id.toString() on null throws NullPointerException.
    wtr.writeStartElement("AnalyticsReport");
    wtr.writeNamespace("ns6", "urn:objects.ws.rightnow.com/v1_2");
    wtr.writeNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
    wtr.writeAttribute("xsi", "http://www.w3.org/2001/XMLSchema-instance", "type", "ns6:AnalyticsReport");
    wtr.writeStartElement("ns3", "ID", "urn:base.ws.rightnow.com/v1_2");
    wtr.writeAttribute("id", this.id.toString());
    wtr.writeEndElement();
    
    int sz = this.filters.size();
    for (int i = 0; i < sz; i++)
    {
      ReportFilter filter = this.filters.get(i);
      filter.writeTo(wtr, ctx);
    }
    wtr.writeEndElement();
  }
  
  static
  {
    typeNames.put(Long.valueOf(1L), "OBJECT");
    typeNames.put(Long.valueOf(3L), "INTEGER");
    typeNames.put(Long.valueOf(4L), "DATETIME");
    typeNames.put(Long.valueOf(5L), "STRING");
    typeNames.put(Long.valueOf(6L), "LONGTEXT");
    typeNames.put(Long.valueOf(7L), "DATE");
  }
}
