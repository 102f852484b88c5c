package com.ellefen.jdbc.mongodbcloud;

import com.ellefen.jdbc.mongodbbase.BaseAttributeHandler;
import com.ellefen.jdbc.mongodbbase.BaseConnectionInfo;

/** Column attributes of the result sets of type 56. */
public class CloudAttributeHandler56 extends BaseAttributeHandler
{
    public CloudAttributeHandler56(BaseConnectionInfo connection)
    {
        super(connection);
    }
}
