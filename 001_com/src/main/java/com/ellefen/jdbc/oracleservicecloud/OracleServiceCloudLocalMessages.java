/*
 * Looks up error text first through the inherited bundle. Only when that lookup throws
 * MissingResourceException does it query a shared fallback built once, in the static initializer,
 * from the CloudLocal bundle.
 */
package com.ellefen.jdbc.oracleservicecloud;

import com.ellefen.jdbc.lanlaren.CloudMessages;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class OracleServiceCloudLocalMessages extends CloudMessages {
  private static String footprint = "$Revision: #1 $";

  private static CloudMessages fallbackMessages;

  static {
    // getBundle throws if the CloudLocal bundle is absent, so in that case this class fails to
    // initialize.
    ResourceBundle rb = ResourceBundle.getBundle("com.ellefen.jdbc.lanlaren.CloudLocal");
    fallbackMessages = new CloudMessages();
    fallbackMessages.setBundle(rb);
  }

  public static final int DEFAULT_ERROR_CODE = 8001;

  @Override
  public String getMessage(int errCode, String[] params) throws MissingResourceException {
    String r;
    try {
      r = super.getMessage(errCode, params);
    } catch (MissingResourceException x) {
      // If the fallback also lacks the code, its MissingResourceException reaches the caller.
      r = fallbackMessages.getMessage(errCode, params);
    }
    return r;
  }
}
