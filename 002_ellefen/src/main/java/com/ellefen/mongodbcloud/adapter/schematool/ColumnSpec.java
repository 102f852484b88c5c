package com.ellefen.mongodbcloud.adapter.schematool;

/**
 * The tally of one native type seen for a column: how often, and the largest precision and scale.
 */
public class ColumnSpec
{
    public int precision;
    public int scale;
    private int count;
    private String typeName;

    public int getCount()
    {
        return count;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    public String getTypeName()
    {
        return typeName;
    }

    public void setTypeName(String typeName)
    {
        this.typeName = typeName;
    }
}
