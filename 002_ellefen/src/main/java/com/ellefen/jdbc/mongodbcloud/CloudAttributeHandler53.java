package com.ellefen.jdbc.mongodbcloud;

import com.ellefen.jdbc.mongodbbase.BaseAttributeHandler;
import com.ellefen.jdbc.mongodbbase.BaseConnectionInfo;

/** Column attributes of the result sets of type 53. */
public class CloudAttributeHandler53 extends BaseAttributeHandler
{
    public CloudAttributeHandler53(BaseConnectionInfo connection)
    {
        super(connection);
    }
}
