/*
 * Opens a JDBC connection to Oracle Service Cloud through the cloud adapter layer.
 * registerProperties adds web-service, cache, paging, read-only and proxy options to the inherited
 * ones. connect then checks that a user and password are set and resolves the login host, SOAP URL
 * and interface name. It packs the settings into a semicolon-separated key=value connection string
 * and a separate credentials string, fills a PersistConfig, and calls openConnection. The
 * query-database mode parsed in connect is checked against read-only mode both there and in
 * setReadOnlyMode; before connect runs, that mode is NONE.
 */
package com.ellefen.jdbc.oracleservicecloud;

import com.ellefen.jdbc.rightnowbase.BaseDatabaseMetaData;
import com.ellefen.jdbc.rightnowbase.PropertyDescriptors;
import com.ellefen.jdbc.lanlaren.CloudImplConnection;
import com.ellefen.lanlaren.adapter.rightnow.RightNowProperties;
import com.lanlaren.adapter.rightnow.metadata.ServerMessages;
import com.ellefen.lanlaren.sql.persist.PersistConfig;

import java.sql.SQLException;

public class OracleServiceCloudImplConnection extends CloudImplConnection {

  private static String footprint = "$Revision: #12 $";

  private static final String bracketPlaceholder = "[##]";

  public static final int UNSET_VALUE = -1;

  // {{ OSvC overrides
  private RightNowProperties.QueryDatabaseOption authMode = RightNowProperties.QueryDatabaseOption.NONE;

  public OracleServiceCloudImplConnection() {
    super();
    // Sets the inherited initialSetting to -1, the same value as UNSET_VALUE.
    initialSetting = -1;
  }

  // ^^ OSVC overrides

  @Override
  protected void registerProperties(PropertyDescriptors modifiers) {
    // One array of allowed values serves all three boolean-style options below.
    String[] booleanOptions = new String[] { "false", "true" };
    // Base properties are registered first, and the connector-specific ones are added on top.
    super.registerProperties(modifiers);

    // A null list of allowed values leaves these numeric options free-form; the defaults are a 120
    // timeout, 0 retries and a fetch size of 0.
    modifiers.addProperty("wstimeout", "Web Service Timeout", Integer.toString(120), null, false);
    modifiers.addProperty("wsretrycount", "Web Service Retry Count", Integer.toString(0), null, false);
    modifiers.addProperty("wsfetchsize", "Web Service Fetch Size", Integer.toString(0), null, false);
    modifiers.addProperty("wscompressdata", "Web Service Compress Data", "compress", new String[] { "compress", "none" },
        false);
    // Only "0" or "1" is allowed, with "1" as the default.
    modifiers.addProperty("refreshdirtycache", "Refresh Dirty Cache", Integer.toString(1), new String[] { Integer.toString(0),
        Integer.toString(1) }, false);
    modifiers.addProperty("refreshschema", "Refresh Schema", Boolean.toString(false), booleanOptions, false);
    modifiers.addProperty("enablepagingwithorderbyid", "Enable Paging With Order By Id", "true", booleanOptions, false);
    modifiers.addProperty("readonly", "Read Only", "true", booleanOptions, false);
    // Proxy settings default to empty strings and port "0". appendProperty skips only null values,
    // so these defaults still go into the connection strings.
    modifiers.addProperty("proxyhost", "Proxy Host", "", null, false);
    modifiers.addProperty("proxyport", "Proxy Port", "0", null, false);
    modifiers.addProperty("proxyuser", "Proxy User", "", null, false);
    modifiers.addProperty("proxypassword", "Proxy Password", "", null, false);
  }

  @Override
  public void connect() throws SQLException {
    // Collects the adapter-level settings that openConnection receives at the end of this method.
    PersistConfig connprops = new PersistConfig();
    char[] userChars = connectProps.getUserChars();
    String user = userChars == null ? null : String.valueOf(userChars);
    // A missing or empty user fails with message 6097 naming "user" and SQLState 08001, before
    // anything else is read.
    if (user == null || user.length() == 0) {
      throw exceptions.createException(6097, new String[] { "user" }, "08001");
    }

    char[] pwChars = connectProps.getPasswordChars();
    String pw = pwChars == null ? null : String.valueOf(pwChars);
    if (pw == null || pw.length() == 0) {
      throw exceptions.createException(6097, new String[] { "password" }, "08001");
    }

    String truststore = connectProps.getString("truststore");
    String truststorepassword = connectProps.getString("truststorepassword");
    String enableprefeb2014sites = connectProps.getString("enableprefeb2014sites");
    String processingoptions = connectProps.getString("processingoptions");
    String enabletestprocs = connectProps.getString("enabletestprocs");

    // The resolvers receive the exception factory, so they can report invalid or missing host, URL
    // or interface settings themselves.
    String loginhost = RightNowProperties.resolveLoginHost(connectProps,
        exceptions);
    String loginurl = RightNowProperties.resolveSoapUrl(connectProps,
        exceptions);
    String interfacename = RightNowProperties.resolveInterfaceName(connectProps,
        exceptions);

    String wstimeout = connectProps.getString("wstimeout");
    String wscompressdata = connectProps.getString("wscompressdata");
    String wsfetchsize = connectProps.getString("wsfetchsize");
    String wsretrycount = connectProps.getString("wsretrycount");
    String refreshdirtycache = connectProps.getString("refreshdirtycache");
    String refreshschema = connectProps.getString("refreshschema");
    String enablepagingwithorderbyid = connectProps.getString("enablepagingwithorderbyid");

    String proxyhost = connectProps.getString("proxyhost");
    String proxyport = connectProps.getString("proxyport");
    String proxyuser = connectProps.getString("proxyuser");
    String proxypassword = connectProps.getString("proxypassword");
    String enablemtomsupport = connectProps.getString("enablemtomsupport");
    String returnrawresults = connectProps.getString("returnrawresults");
    String logsoap = connectProps.getString("logsoap");

    // {{ OSvC Specific connection properties
    boolean readOnly = connectProps.getBoolean("readonly");
    String databaseStr = connectProps.getString("oracleserviceclouddatabase");
    // The database option is parsed and checked against the readonly setting, which defaults to
    // "true", so an unsupported combination fails before any connection string is built.
    authMode = RightNowProperties.QueryDatabaseOption.parse(databaseStr);
    authMode.checkReadOnly(readOnly);
    // ^^ OSvC Specific connection properties

    String databasename = connectProps.getString("DATABASENAME");
    // The uppercased user becomes both the clouduser and the fallback catalog, e.g. user "jsmith"
    // with no DATABASENAME gives catalog "JSMITH".
    String user8bit = user.toUpperCase();
    String cat = valueOrDefault(databasename, user8bit);
    String configOptions = connectProps.getString("configoptions");
    String createdb = connectProps.getString("createdb");
    String disableFeatures = connectProps.getString("disableFeatures");
    String persistenceInfo = connectProps.getString("persistenceInfo");
    String persistenceID = connectProps.getString("persistenceID");
    String clientTimezone = connectProps.getString("clientTimezone");
    String appWorkarounds = connectProps.getString("appworkarounds");

    // The order of appends here is the order of keys in the connection string.
    StringBuilder sb = new StringBuilder();
    if (enabletestprocs != null) {
      appendProperty(sb, "enabletestprocs", enabletestprocs);
    }
    if(processingoptions != null){
      try {
        // processingoptions is passed on only as an integer from 1 to 3; values such as "0", "4"
        // or "abc" are dropped without an error.
        int processingOptionsValue = Integer.valueOf(processingoptions);
        if(processingOptionsValue > 0 && processingOptionsValue <= 3){
          appendProperty(sb, "processingoptions", processingoptions);
        }
      } catch (NumberFormatException exception) {
      }
    }
    if (truststore != null) {
      appendProperty(sb, "truststore", truststore);
    }
    if (truststorepassword != null) {
      appendProperty(sb, "truststorepassword", truststorepassword);
    }
    if (enableprefeb2014sites != null) {
      appendProperty(sb, "enableprefeb2014sites", enableprefeb2014sites);
    }
    // These appends are unconditional, but appendProperty still leaves out any key whose value is
    // null.
    appendProperty(sb, "interfacename", interfacename);
    appendProperty(sb, "loginurl", loginurl);
    appendProperty(sb, "userid", user);
    appendProperty(sb, "loginhost", loginhost);
    appendProperty(sb, "wstimeout", wstimeout);
    appendProperty(sb, "wscompressdata", wscompressdata);
    appendProperty(sb, "wsfetchsize", wsfetchsize);
    appendProperty(sb, "wsretrycount", wsretrycount);
    appendProperty(sb, "refreshdirtycache", refreshdirtycache);
    appendProperty(sb, "refreshschema", refreshschema);
    appendProperty(sb, "enablepagingwithorderbyid", enablepagingwithorderbyid);
    if (enablemtomsupport != null) {
      appendProperty(sb, "enablemtomsupport", enablemtomsupport);
    }
    if (returnrawresults != null) {
      appendProperty(sb, "returnrawresults", returnrawresults);
    }

    appendProperty(sb, "driverversionstring", driver.getVersionString());
    appendProperty(sb, "soapappidstring", getAppIdString());

    if (logsoap != null) {
      appendProperty(sb, "logsoap", logsoap);
    }
    if(databaseStr != null){
      appendProperty(sb, "oracleserviceclouddatabase", databaseStr);
    }

    appendProperty(sb, "proxyhost", proxyhost);
    appendProperty(sb, "proxyport", proxyport);
    appendProperty(sb, "proxyuser", proxyuser);

    // The plain string is captured before the builder is cleared and reused for the credentials.
    String cs = sb.toString();

    sb.setLength(0);

    // Credentials are kept apart from the plain connection string
    appendProperty(sb, "password", pw);
    appendProperty(sb, "proxypassword", proxypassword);

    // The password and proxy password go only into this string, which is passed to openConnection
    // separately from connprops.
    String secret = sb.toString();

    // The catalog falls back to the uppercased user, and the adapter name and schema are fixed
    // values.
    connprops.put("database", cat);
    connprops.put("cloudadapter", "RightNow");
    connprops.put("cloudconnectionstring", cs);
    connprops.put("cloudconfigoptions", configOptions);
    connprops.put("clouduser", user8bit);
    connprops.put("cloudschema", "RIGHTNOW");
    connprops.put("cloudcreatedb", createdb);
    if (persistenceInfo != null) {
      connprops.put("cloudpersistenceinfo", persistenceInfo);
    }
    if (persistenceID != null) {
      connprops.put("cloudpersistenceid", persistenceID);
    }
    if (disableFeatures != null) {
      connprops.put("clouddisablefeatures", disableFeatures);
    }
    if (clientTimezone != null) {
      // The client timezone is applied to this connection before it is stored for the adapter.
      applyClientTimezone(clientTimezone);
      connprops.put("cloudclienttimezone", clientTimezone);
    }
    if (appWorkarounds != null) {
      connprops.put("cloudappworkarounds", appWorkarounds);
    }
    openConnection(connprops, secret);
  }

  @Override
  public String getMessage(int msgNum) {
    // Message text comes from ServerMessages rather than from an inherited lookup.
    return ServerMessages.getMessage(msgNum);
  }

  // Appends key=value; quoting the value when it contains quotes, '=' or ';'
  private static void appendProperty(StringBuilder builder, String key, String prop) {
    if (prop != null) {
      builder.append(key).append("=");

      boolean hasSingleQuote = prop.indexOf('\'') != -1;
      boolean hasDoubleQuote = prop.indexOf('"') != -1;
      // A value with no quotes, '=' or ';' is written as is, e.g. "abc" becomes key=abc;.
      if (hasSingleQuote == false && hasDoubleQuote == false && prop.indexOf('=') == -1
          && prop.indexOf(';') == -1) {
        builder.append(prop);
      } else if (hasDoubleQuote == false) {
        builder.append('"');
        builder.append(prop);
        builder.append('"');
      } else if (hasSingleQuote == false) {
        builder.append('\'');
        builder.append(prop);
        builder.append('\'');
      } else {
        builder.append('\'');
        for (int i = 0, n = prop.length(); i < n; i++) {
          char c = prop.charAt(i);
          if (c == '\'') {
            builder.append("''");
          } else {
            builder.append(c);
          }
        }
        builder.append('\'');
      }
      builder.append(";");
    }
  }
  /**
   * Returns def when x is null or empty, e.g. ("", "JSMITH") gives "JSMITH". connect uses it to
   * choose the catalog, and the driver's getDatabaseName uses it as well.
   */
  public static String valueOrDefault(String x, String def) {
    if (x == null || x.length() == 0) {
      x = def;
    }
    return x;
  }

  @Override
  protected BaseDatabaseMetaData createMetaData() throws SQLException {
    return new OracleServiceCloudDatabaseMetaData(this);
  }
  /**
   * Drops characters until the first valid Java identifier start and then keeps only identifier
   * parts, e.g. "1john.doe@x" becomes "johndoex". If no start character is found, it returns
   * "USER" plus every identifier part, so "123" becomes "USER123" and "" becomes "USER".
   */
  public static String sanitizeUserName(String x) {
    StringBuilder sb = new StringBuilder();
    int n = x.length();
    boolean start = true;
    for (int i = 0; i < n; i++) {
      char c = x.charAt(i);

      if (start) {
        if (Character.isJavaIdentifierStart(c)) {
          sb.append(c);
          start = false;
        }
      }
      else {
        if (Character.isJavaIdentifierPart(c)) {
          sb.append(c);
        }
      }
    }
    if (sb.length() == 0) {
      sb.append("USER");
      for (int i = 0; i < n; i++) {
        char c = x.charAt(i);
        if (Character.isJavaIdentifierPart(c)) {
          sb.append(c);
        }
      }
    }
    return sb.toString();
  }

  public String getAppIdString() throws SQLException {
    String appIdString = "Example_JDBC";
    // The literal is stripped of its outer brackets, uppercased and compared with "WL" to choose
    // the prefix; the driver version is then appended after an underscore.
    if ("[##]".substring(1 ,"[##]".length()-1).toUpperCase().equals("WL")) {
      appIdString = "Connect_JDBC";
    }
    appIdString += "_" + driver.getVersionString();
    return appIdString;
  }

  // {{ OSvC Overrides
  @Override
  public void setReadOnlyMode(boolean readOnly) throws SQLException {
    // The mode check runs before the parent call, so an invalid combination throws without
    // changing the read-only state.
    authMode.checkReadOnly(readOnly);
    super.setReadOnlyMode(readOnly);
  }
  // ^^ OSvC Overrides
}
