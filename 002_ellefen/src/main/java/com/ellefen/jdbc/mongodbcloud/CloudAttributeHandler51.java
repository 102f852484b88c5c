package com.ellefen.jdbc.mongodbcloud;

import com.ellefen.jdbc.mongodbbase.BaseAttributeHandler;
import com.ellefen.jdbc.mongodbbase.BaseConnectionInfo;

/** Column attributes of the result sets of type 51. */
public class CloudAttributeHandler51 extends BaseAttributeHandler
{
    public CloudAttributeHandler51(BaseConnectionInfo connection)
    {
        super(connection);
    }
}
