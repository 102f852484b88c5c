/*
 * Holds one report column's data type, description and heading, read from a Columns element of a
 * response. parseContent walks the child elements until the first end tag its own loop sees, so
 * each child parser must consume its own end tag.
 */
package com.ellefen.lanlaren.adapter.rightnow.soap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class ReportColumn extends SoapElementParser
{
    protected NamedReference dataType;
    protected String description;
    protected String heading;

    public ReportColumn()
    {
    }

    public NamedReference getDataType()
    {
        return dataType;
    }

    public void setDataType(NamedReference value)
    {
        dataType = value;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String value)
    {
        description = value;
    }

    public String getHeading()
    {
        return heading;
    }

    public void setHeading(String value)
    {
        heading = value;
    }

    @Override
    final void parseContent(XMLStreamReader reader, SoapContext cntx)
        throws XMLStreamException
    {
        for(int event = reader.next(); event != XMLStreamReader.END_ELEMENT; event = reader.next())
        {
            if(event != XMLStreamReader.START_ELEMENT)
                continue;
            String name = reader.getLocalName();
            if(name.equals("DataType"))
            {
                dataType = new NamedReference();
                // NamedReference.parseContent must leave the reader on DataType's end tag; the
                // require check below enforces this.
                dataType.parseContent(reader, cntx);
                // When the response gives only an ID, the name is filled in from
                // AnalyticsReport.typeNames.
                if(dataType.getName() == null)
                    dataType.setName(AnalyticsReport.typeNames.get(dataType.getId()));
                reader.require(XMLStreamReader.END_ELEMENT, "urn:objects.ws.rightnow.com/v1_2", "DataType");
                continue;
            }
            if(name.equals("Description"))
            {
                // Description and Heading text is read through parseString.
                description = parseString(reader, cntx);
                continue;
            }
            if(name.equals("Heading"))
                heading = parseString(reader, cntx);
        }

        // Confirms that the loop stopped at the Columns end tag and not at some other element's
        // end.
        reader.require(XMLStreamReader.END_ELEMENT, "urn:objects.ws.rightnow.com/v1_2", "Columns");
    }
}
