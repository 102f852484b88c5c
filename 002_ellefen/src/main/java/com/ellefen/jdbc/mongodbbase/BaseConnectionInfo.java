package com.ellefen.jdbc.mongodbbase;

/** Facts of an open connection. */
public class BaseConnectionInfo
{
    protected final BaseConnectionImpl owner;
    /** Name of the data source's product, e.g. the one a schema map's default folder is named after. */
    public String productName;

    public BaseConnectionInfo(BaseConnectionImpl owner)
    {
        this.owner = owner;
    }
}
