package com.ellefen.jdbc.mongodbcloud;

import com.ellefen.jdbc.mongodbbase.BaseAttributeHandler;
import com.ellefen.jdbc.mongodbbase.BaseConnectionInfo;

/** Column attributes of the result sets of type 55. */
public class CloudAttributeHandler55 extends BaseAttributeHandler
{
    public CloudAttributeHandler55(BaseConnectionInfo connection)
    {
        super(connection);
    }
}
