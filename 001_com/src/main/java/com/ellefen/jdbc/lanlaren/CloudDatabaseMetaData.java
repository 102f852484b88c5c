package com.ellefen.jdbc.lanlaren;

import java.sql.SQLException;

import com.ellefen.jdbc.rightnowbase.BaseDatabaseMetaData;

/** Database metadata of a cloud driver; subclasses set the product identity. */
public class CloudDatabaseMetaData extends BaseDatabaseMetaData {
    protected String productName;
    protected String productVersion;
    protected int majorVersion;
    protected int minorVersion;

    public CloudDatabaseMetaData(CloudImplConnection connection) throws SQLException {
        super(connection);
    }
}
