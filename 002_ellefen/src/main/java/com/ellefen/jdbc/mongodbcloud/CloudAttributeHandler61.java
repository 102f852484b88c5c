package com.ellefen.jdbc.mongodbcloud;

import com.ellefen.jdbc.mongodbbase.BaseAttributeHandler;
import com.ellefen.jdbc.mongodbbase.BaseConnectionInfo;

/** Column attributes of the result sets of type 61. */
public class CloudAttributeHandler61 extends BaseAttributeHandler
{
    public CloudAttributeHandler61(BaseConnectionInfo connection)
    {
        super(connection);
    }
}
