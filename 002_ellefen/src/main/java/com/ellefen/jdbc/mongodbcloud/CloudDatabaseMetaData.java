package com.ellefen.jdbc.mongodbcloud;

import com.ellefen.jdbc.mongodbbase.BaseDatabaseMetaData;

public class CloudDatabaseMetaData extends BaseDatabaseMetaData
{
    public CloudDatabaseMetaData(CloudConnectionImpl connection)
    {
        super(connection);
    }
}
