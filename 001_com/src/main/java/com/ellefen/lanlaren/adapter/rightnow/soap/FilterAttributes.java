/*
 * Holds a report filter's Editable and Required flags, both false until set; ReportFilter reads
 * them from responses and writes them back as "true" or "false".
 */
package com.ellefen.lanlaren.adapter.rightnow.soap;

public class FilterAttributes
{
    protected Boolean editable;
    protected Boolean required;

    public FilterAttributes()
    {
        editable = new Boolean(false);
        required = new Boolean(false);
    }

    public Boolean getEditable()
    {
        return editable;
    }

    public void setEditable(Boolean value)
    {
        editable = value;
    }

    public Boolean getRequired()
    {
        return required;
    }

    public void setRequired(Boolean value)
    {
        required = value;
    }
}
