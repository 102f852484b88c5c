package com.ellefen.mongodbcloud.adapter.metadata;

/**
 * A command (procedure) of an adapter, called by name.
 */
public class MetaCommand
{
    private final String name;

    public MetaCommand(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
