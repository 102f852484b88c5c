package com.ellefen.jdbc.mongodbcloud;

import com.ellefen.jdbc.mongodbbase.BaseAttributeHandler;
import com.ellefen.jdbc.mongodbbase.BaseConnectionInfo;

/** Column attributes of the result sets of type 58. */
public class CloudAttributeHandler58 extends BaseAttributeHandler
{
    public CloudAttributeHandler58(BaseConnectionInfo connection)
    {
        super(connection);
    }
}
