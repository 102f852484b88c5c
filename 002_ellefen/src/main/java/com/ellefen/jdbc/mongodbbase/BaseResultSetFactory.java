package com.ellefen.jdbc.mongodbbase;

/** Makes the result sets of a connection. */
public class BaseResultSetFactory
{
    protected final BaseConnectionImpl connection;

    public BaseResultSetFactory(BaseConnectionImpl connection)
    {
        this.connection = connection;
    }
}
