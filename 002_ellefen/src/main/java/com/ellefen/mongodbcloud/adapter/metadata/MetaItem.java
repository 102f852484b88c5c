package com.ellefen.mongodbcloud.adapter.metadata;

/**
 * A metadata object that belongs to a container (a column of a table).
 */
public abstract class MetaItem extends MetaObject
{
    protected MetaContainer container;

    protected MetaItem(MetaContainer container)
    {
        this.container = container;
    }

    public MetaContainer getContainer()
    {
        return container;
    }
}
