package com.ellefen.jdbc.mongodbcloud;

import com.ellefen.jdbc.mongodbbase.BaseStatementImpl;

public class CloudStatementImpl extends BaseStatementImpl
{
    public CloudStatementImpl(CloudConnectionImpl connection)
    {
        super(connection);
    }
}
