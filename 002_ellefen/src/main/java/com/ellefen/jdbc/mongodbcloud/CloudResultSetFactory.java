package com.ellefen.jdbc.mongodbcloud;

import com.ellefen.jdbc.mongodbbase.BaseResultSetFactory;

public class CloudResultSetFactory extends BaseResultSetFactory
{
    public CloudResultSetFactory(CloudConnectionImpl connection)
    {
        super(connection);
    }
}
