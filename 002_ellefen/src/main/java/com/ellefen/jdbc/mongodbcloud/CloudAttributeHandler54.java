package com.ellefen.jdbc.mongodbcloud;

import com.ellefen.jdbc.mongodbbase.BaseAttributeHandler;
import com.ellefen.jdbc.mongodbbase.BaseConnectionInfo;

/** Column attributes of the result sets of type 54. */
public class CloudAttributeHandler54 extends BaseAttributeHandler
{
    public CloudAttributeHandler54(BaseConnectionInfo connection)
    {
        super(connection);
    }
}
