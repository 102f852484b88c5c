package com.ellefen.jdbc.mongodbcloud;

import com.ellefen.jdbc.mongodbbase.BaseAttributeHandler;
import com.ellefen.jdbc.mongodbbase.BaseConnectionInfo;

/** Column attributes of the result sets of type 57. */
public class CloudAttributeHandler57 extends BaseAttributeHandler
{
    public CloudAttributeHandler57(BaseConnectionInfo connection)
    {
        super(connection);
    }
}
