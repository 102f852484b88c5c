/*
 * Holds a filter's name, operator reference and values for subclasses. getValues returns the live
 * list, which starts empty, so callers add values to it directly. parseContent here reads nothing,
 * so a subclass that parses XML, such as ReportFilter, overrides it.
 */
package com.ellefen.lanlaren.adapter.rightnow.soap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import java.util.ArrayList;
import java.util.List;

public class BaseFilter extends SoapElementParser
{

    protected String name;
    protected NamedReference operator;
    protected List<String> values;

    public BaseFilter()
    {
        values = new ArrayList<String>();
    }

    public String getName()
    {
        return name;
    }

    public void setName(String value)
    {
        name = value;
    }

    public NamedReference getOperator()
    {
        return operator;
    }

    public void setOperator(NamedReference value)
    {
        operator = value;
    }

    public List<String> getValues()
    {
        return values;
    }

    @Override
    void parseContent(XMLStreamReader reader, SoapContext cntx)
        throws XMLStreamException
    {
    }
}
