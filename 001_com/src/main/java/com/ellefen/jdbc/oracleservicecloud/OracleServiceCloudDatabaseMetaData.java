package com.ellefen.jdbc.oracleservicecloud;

import com.ellefen.jdbc.lanlaren.CloudDatabaseMetaData;
import com.ellefen.jdbc.lanlaren.CloudImplConnection;

import java.sql.SQLException;

public class OracleServiceCloudDatabaseMetaData extends CloudDatabaseMetaData {

  private static String footprint = "$Revision: #1 $";

  public OracleServiceCloudDatabaseMetaData(CloudImplConnection conn) throws SQLException {
    super(conn);
    // These run after the base constructor, so they replace whatever product identity it set.
    productVersion = "1.2.0.0";
    majorVersion = 1;
    minorVersion = 2;
    productName = "Oracle Service Cloud";
  }
}
