package com.ellefen.jdbc.mongodbcloud;

import com.ellefen.jdbc.mongodbbase.BaseAttributeHandler;
import com.ellefen.jdbc.mongodbbase.BaseConnectionInfo;

/** Column attributes of the result sets of type 59. */
public class CloudAttributeHandler59 extends BaseAttributeHandler
{
    public CloudAttributeHandler59(BaseConnectionInfo connection)
    {
        super(connection);
    }
}
