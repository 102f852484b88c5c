/*
 * Ties BaseConnectionInfo to a CloudConnectionImpl and adds nothing beyond the inherited
 * behaviour.
 */
package com.ellefen.jdbc.mongodbcloud;

import com.ellefen.jdbc.mongodbbase.BaseConnectionInfo;

public class CloudConnectionInfo extends BaseConnectionInfo
{
    public CloudConnectionInfo(CloudConnectionImpl connection)
    {
        super(connection);
    }
}
