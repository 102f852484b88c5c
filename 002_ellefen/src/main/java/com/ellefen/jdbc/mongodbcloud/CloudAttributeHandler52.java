package com.ellefen.jdbc.mongodbcloud;

import com.ellefen.jdbc.mongodbbase.BaseAttributeHandler;
import com.ellefen.jdbc.mongodbbase.BaseConnectionInfo;

/** Column attributes of the result sets of type 52. */
public class CloudAttributeHandler52 extends BaseAttributeHandler
{
    public CloudAttributeHandler52(BaseConnectionInfo connection)
    {
        super(connection);
    }
}
