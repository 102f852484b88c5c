package com.ellefen.jdbc.mongodbbase;

/** Supplies the column attributes of a result set. */
public class BaseAttributeHandler
{
    protected final BaseConnectionInfo connection;

    public BaseAttributeHandler(BaseConnectionInfo connection)
    {
        this.connection = connection;
    }
}
