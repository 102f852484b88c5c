/*
 * Holds only a private revision string and has no behavior.
 */
package com.ellefen.jdbc.oracleservicecloud;

public class OracleServiceCloudDriverBase {
  private static String footprint = "$Revision: #1 $";
}
