package com.ellefen.mongodbcloud.sql;

/** An expression known by a name, such as an aggregate's key. */
public class NamedExpression extends SqlExpression
{
    private final String name;

    public NamedExpression(int type, String name)
    {
        super(type);
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
