/*
 * Models one analytics report filter. Two static tables map operator text to numeric IDs and back.
 * parseContent reads a Filters element from a response, and writeTo writes a Filters element of
 * xsi:type AnalyticsReportFilter into a request. AnalyticsReportRunner sets the name, operator ID,
 * one value and the data type name before calling writeTo.
 */
package com.ellefen.lanlaren.adapter.rightnow.soap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import com.ellefen.lanlaren.error.AdapterException;

import java.util.HashMap;

public class ReportFilter extends BaseFilter
{
	/**
	 * Keys are the upper-case operator texts produced by AnalyticsReportRunner's parser, e.g. "NOT
	 * IN LIST" maps to 11.
	 */
	static final HashMap<String,Long> operatorIds = new HashMap<String,Long>();
	static final HashMap<Long,String> operatorNames;
	static
	{
		//All filter operators that exist should show up in both of these HashMaps
		operatorIds.put("=", 1L);
		operatorIds.put("<>", 2L);
		operatorIds.put("<", 3L);
		operatorIds.put("<=", 4L);
		operatorIds.put(">", 5L);
		operatorIds.put(">=", 6L);
		operatorIds.put("LIKE", 7L);
		operatorIds.put("NOT LIKE", 8L);
		operatorIds.put("RANGE", 9L);
		operatorIds.put("IN LIST", 10L);
		operatorIds.put("NOT IN LIST", 11L);
		operatorIds.put("NE_OR_NULL", 14L);
		operatorIds.put("NLIKE_OR_NULL", 15L);
		operatorIds.put("REGEX", 19L);
		operatorIds.put("NOT REGEX", 20L);
	
		// The reverse table, used when a response gives an operator by ID only.
		operatorNames = new HashMap<Long,String>();
		operatorNames.put(1L, "=");
		operatorNames.put(2L, "<>");
		operatorNames.put(3L, "<");
		operatorNames.put(4L, "<=");
		operatorNames.put(5L, ">");
		operatorNames.put(6L, ">=");
		operatorNames.put(7L, "LIKE");
		operatorNames.put(8L, "NOT LIKE");
		operatorNames.put(9L, "RANGE");
		operatorNames.put(10L, "IN LIST");
		operatorNames.put(11L, "NOT IN LIST");
		operatorNames.put(14L, "NE_OR_NULL");
		operatorNames.put(15L, "NLIKE_OR_NULL");
		operatorNames.put(19L, "REGEX");
		operatorNames.put(20L, "NOT REGEX");
	}
	
    /**
     * Both attributes start false, so writeTo has flags to send even when none were set.
     */
    protected FilterAttributes attributes = new FilterAttributes();
    protected NamedReference dataType;
    protected String prompt;

    public ReportFilter()
    {
    }

    public FilterAttributes getAttributes()
    {
        return attributes;
    }

    public void setAttributes(FilterAttributes value)
    {
        attributes = value;
    }

    public NamedReference getDataType()
    {
        return dataType;
    }

    public void setDataType(NamedReference value)
    {
        dataType = value;
    }

    public String getPrompt()
    {
        return prompt;
    }

    public void setPrompt(String value)
    {
        prompt = value;
    }

    @Override
    final void parseContent(XMLStreamReader reader, SoapContext cntx)
        throws XMLStreamException
    {
        // The loop stops at the first end tag it sees directly, so each branch must consume its
        // child's end tag. Repeated Values elements are each appended.
        for(int event = reader.next(); event != XMLStreamReader.END_ELEMENT; event = reader.next())
        {
            if(event != XMLStreamReader.START_ELEMENT)
                continue;
            String name = reader.getLocalName();
            if(name.equals("Name"))
                super.name = parseString(reader, cntx);
            else
            if(name.equals("Operator"))
            {
                super.operator = new NamedReference();
                super.operator.parseContent(reader, cntx);
                if(super.operator.getName() == null) {
                	// An ID that is missing from operatorNames leaves the name null.
                	super.operator.setName(ReportFilter.operatorNames.get( super.operator.getId() ));
                }
                reader.require(XMLStreamReader.END_ELEMENT, "urn:objects.ws.rightnow.com/v1_2", "Operator");
            } else
            if(name.equals("Values"))
            {
                String value = parseString(reader, cntx);
                super.values.add(value);
            } else
            if(name.equals("Attributes"))
            {
                // Editable is read first, then Required; one more next must then reach the
                // Attributes end tag.
                attributes.editable = parseRequiredBoolean(reader, cntx, "urn:objects.ws.rightnow.com/v1_2", "Editable");
                attributes.required = parseRequiredBoolean(reader, cntx, "urn:objects.ws.rightnow.com/v1_2", "Required");
                reader.next();
                reader.require(XMLStreamReader.END_ELEMENT, "urn:objects.ws.rightnow.com/v1_2", "Attributes");
            } else
            if(name.equals("DataType"))
            {
                dataType = new NamedReference();
                dataType.parseContent(reader, cntx);
                // As in ReportColumn, a DataType given only by ID gets its name from
                // AnalyticsReport.typeNames.
                if(dataType.getName() == null)
                    dataType.setName(AnalyticsReport.typeNames.get(dataType.getId()));
                reader.require(XMLStreamReader.END_ELEMENT, "urn:objects.ws.rightnow.com/v1_2", "DataType");
            } else
            if(name.equals("Prompt"))
                prompt = parseString(reader, cntx);
        }

        // Confirms that the loop ended on the Filters end tag.
        reader.require(XMLStreamReader.END_ELEMENT, "urn:objects.ws.rightnow.com/v1_2", "Filters");
    }
    
    /**
     * Writes the children in a fixed order: Name, Operator, Values, Attributes, DataType, Prompt.
     * The name, the operator with its ID, the data type and both attribute flags must be non-null.
     */
    public void writeTo(XMLStreamWriter sw, SoapContext cntx)
	throws XMLStreamException, AdapterException
	{
		sw.writeStartElement("ns6", "Filters", "urn:objects.ws.rightnow.com/v1_2");
		sw.writeAttribute("xsi", "http://www.w3.org/2001/XMLSchema-instance", "type", "ns6:AnalyticsReportFilter");
		
		sw.writeStartElement("ns6", "Name", "urn:objects.ws.rightnow.com/v1_2");
		sw.writeCharacters(super.name);
		sw.writeEndElement();
		
		sw.writeStartElement("ns6", "Operator", "urn:objects.ws.rightnow.com/v1_2");
		sw.writeStartElement("ns3", "ID", "urn:base.ws.rightnow.com/v1_2");
		// The operator is sent only by ID, as an attribute of the ID element, e.g. LIKE writes
		// id="7"; its name is not written.
		sw.writeAttribute("id", super.operator.id.toString());
		sw.writeEndElement();
		sw.writeEndElement();
		
		int valueCount = super.values.size();
		// Each value becomes its own Values element; a null value is written as an empty element
		// with xsi:nil="true".
		for(int i = 0; i < valueCount; i++)
		{
			sw.writeStartElement("ns6", "Values", "urn:objects.ws.rightnow.com/v1_2");
			String value = super.values.get(i);
			if (value != null) {
				sw.writeCharacters(value);
			}
			else {
				sw.writeAttribute("xsi", "http://www.w3.org/2001/XMLSchema-instance", "nil", "true");
			}
			sw.writeEndElement();
		}
		
		sw.writeStartElement("ns6", "Attributes", "urn:objects.ws.rightnow.com/v1_2");
		
		sw.writeStartElement("ns6", "Editable", "urn:objects.ws.rightnow.com/v1_2");
		// Boolean.toString writes "true" or "false".
		sw.writeCharacters(attributes.editable.toString());
		sw.writeEndElement();

		sw.writeStartElement("ns6", "Required", "urn:objects.ws.rightnow.com/v1_2");
		sw.writeCharacters(attributes.required.toString());
		sw.writeEndElement();
		
		sw.writeEndElement();
		
		sw.writeStartElement("ns6", "DataType", "urn:objects.ws.rightnow.com/v1_2");
		sw.writeStartElement("ns3", "Name", "urn:base.ws.rightnow.com/v1_2");
		// The data type is sent by name, e.g. DATE or STRING, as chosen by AnalyticsReportRunner.
		sw.writeCharacters(dataType.getName());
		sw.writeEndElement();
		sw.writeEndElement();
		
		sw.writeStartElement("ns6", "Prompt", "urn:objects.ws.rightnow.com/v1_2");
		sw.writeCharacters(super.name);
		sw.writeEndElement();
		
		sw.writeEndElement();
	}
}
