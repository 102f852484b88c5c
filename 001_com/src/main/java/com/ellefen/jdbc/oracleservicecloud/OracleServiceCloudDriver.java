package com.ellefen.jdbc.oracleservicecloud;

import com.ellefen.jdbc.rightnowbase.DriverProperties;
import com.ellefen.jdbc.lanlaren.CloudDriver;

/**
 * JDBC driver for Oracle Service Cloud.
 */
public class OracleServiceCloudDriver extends CloudDriver {
  private static String footprint = "$Revision: #1 $";

  // Register the Driver with DriverManager
  static {
    register(new OracleServiceCloudDriver());
  }

  /**
   * Command-line entry point.
   */
  public static void main(String[] args) {
    try {
      showDriverInfo(new OracleServiceCloudDriver());
    } catch (Exception e) {
      System.err.println(e.getMessage());
    }
  }

  @Override
  protected String getDatabaseName(DriverProperties urlProperties) {
    // We use the DATABASENAME property as catalog/schema name. The property
    // gets set to value of user name if not configured by the user. Our Schema
    // support requires the catlog/schema name to be a legal java identifier
    // so here we try to match the semantics by cleaning up the user name.
    String database = urlProperties.getString("DATABASENAME");
    // Fallback order for the user name: the "user" property, then the stored user characters, then
    // "none". A non-empty DATABASENAME overrides all of these.
    String useIdRaw = urlProperties.getProperty("user");
    if (useIdRaw == null) {
      char[] userNameChars = urlProperties.getUserChars();
      if(userNameChars != null) {
        useIdRaw = new String(userNameChars);
      } else {
        useIdRaw = null;
      }
    }
    String userIdCleanup;
    if (useIdRaw == null) {
      userIdCleanup = "none";
    } else {
      // For example, "9john.doe" becomes "johndoe": the leading '9' cannot start an identifier and
      // is dropped, and the '.' is removed.
      userIdCleanup = OracleServiceCloudImplConnection.sanitizeUserName(useIdRaw);
    }
    return OracleServiceCloudImplConnection.valueOrDefault(database, userIdCleanup);
  }
}
