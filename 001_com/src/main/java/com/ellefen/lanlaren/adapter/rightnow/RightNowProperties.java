/*
 * Loads and validates the connection settings for a SOAP web-service adapter session, and derives
 * values from them. The static block registers every property key with AdapterSettings when the
 * class loads. The constructor then calls loadSettings, which reads each key through the inherited
 * getters, applies defaults and rejects bad values; afterwards it builds the connection keys and
 * the millisecond timeout from the loaded fields. The static resolve methods work from a
 * ConnectionProperties object instead. They fall back between loginurl, loginhost and servername
 * to find the interface name, SOAP endpoint URL and login host, and raise error 6097 with SQL
 * state 08001 when nothing usable is set.
 */
package com.ellefen.lanlaren.adapter.rightnow;

import com.ellefen.jdbc.rightnowbase.ConnectionProperties;
import com.ellefen.jdbc.rightnowbase.ExceptionFactory;
import com.ellefen.lanlaren.adapter.AdapterImpl;
import com.ellefen.lanlaren.adapter.AdapterSettings;
import com.ellefen.lanlaren.adapter.RightNowSession;
import com.ellefen.lanlaren.error.AdapterException;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RightNowProperties extends RightNowSession
{
  private static String revision = "$Revision: #12 $";
  
  public static final String KEY_ENABLE_TEST_PROCS = "enabletestprocs";

  public static final String PRODUCT_NAME = "RIGHTNOW";
  
  public static final String SOAP_URL_FORMAT_HTTPS = "https://%s/cgi-bin/%s.cfg/services/soap";
  
  public static final String SOAP_URL_FORMAT = "%s/cgi-bin/%s.cfg/services/soap";
  
  /**
   * Values of compressMode, chosen in loadSettings from the wscompressdata text.
   */
  public static final int WS_COMPRESS_NONE = 0;
  
  public static final int WS_COMPRESS_COMPRESS = 1;
  
  public static final int DEFAULT_PROXY_PORT = 0;
  
  public static int defaultTimeoutMs = 10000;
  
  /**
   * In seconds; the constructor converts it to milliseconds for timeoutMs.
   */
  public static final int DEFAULT_WS_TIMEOUT = 120;
  
  public static final int DEFAULT_LOG_SOAP = 0;
  
  public static final String KEY_INTERFACE_NAME = "interfacename";
  
  public static final String KEY_LOGIN_HOST = "loginhost";
  
  public static final String KEY_LOGIN_URL = "loginurl";
  
  public static final String KEY_PASSWORD = "password";
  
  public static final String KEY_PROXY_HOST = "proxyhost";
  
  public static final String KEY_PROXY_PASSWORD = "proxypassword";
  
  public static final String KEY_PROXY_PORT = "proxyport";
  
  public static final String KEY_PROXY_USER = "proxyuser";
  
  public static final String KEY_TRUST_STORE = "truststore";
  
  public static final String KEY_TRUST_STORE_PASSWORD = "truststorepassword";
  
  public static final String KEY_ENABLE_PRE_FEB2014_SITES = "enableprefeb2014sites";
  
  public static final String KEY_SERVER_NAME = "servername";
  
  public static final String KEY_USER_ID = "userid";
  
  public static final String KEY_WS_COMPRESS_DATA = "wscompressdata";
  
  public static final String KEY_WS_FETCH_SIZE = "wsfetchsize";
  
  public static final String KEY_WS_RETRY_COUNT = "wsretrycount";
  
  public static final String KEY_WS_TIMEOUT = "wstimeout";
  
  public static final String KEY_LOG_SOAP = "logsoap";
  
  public static final String KEY_ENABLE_PAGING_WITH_ORDER_BY_ID = "enablepagingwithorderbyid";

  public static final String KEY_DRIVER_VERSION = "driverversionstring";
  
  public static final String KEY_SOAP_APP_ID = "soapappidstring";
  
  public static final String KEY_PROCESSING_OPTIONS = "processingoptions";
  
  public static final String KEY_ENABLE_MTOM_SUPPORT = "enablemtomsupport";
  
  public static final String KEY_RETURN_RAW_RESULTS = "returnrawresults";
  
  /**
   * The value is parsed with QueryDatabaseOption.parse; when the key is absent it reads as report.
   */
  public static final String KEY_QUERY_DATABASE_OPTION = "oracleserviceclouddatabase";
  
  /**
   * Enum to indicate which Oracle Service Cloud database to query.
   */
  public enum QueryDatabaseOption
  {
    NONE        (0, "none"),
    DEFAULT     (1, "default"),
    REPORT      (2, "report"),
    OPERATIONAL (3, "operational");
    
    private int value;
    private String label;
    
    QueryDatabaseOption(int value, String label)
    {
      this.value = value;
      this.label = label;
    }
    
    /**
     * A null input gives REPORT. Otherwise the text is compared, ignoring case, with the labels
     * operational, none and report. Any other text, the label "default" included, throws
     * SQLException with state HY000 and code 7005.
     */
    public static QueryDatabaseOption parse(String input) throws SQLException
    {
      QueryDatabaseOption option = REPORT;
      if (input != null) {
        if (input.equalsIgnoreCase(OPERATIONAL.getLabel())) {
          option = OPERATIONAL;
        } else if (input.equalsIgnoreCase(NONE.getLabel())) {
          option = NONE;
        } else if (!input.equalsIgnoreCase(REPORT.getLabel())) {
          String msg = String.format("'%s' is an invalid value for the query database option.", input);
          throw new SQLException(msg, "HY000", 7005);
        }
      }
      return option;
    }

    /**
     * Only REPORT demands read-only mode; the other options pass whatever the flag.
     */
    public void checkReadOnly(boolean readOnly) throws SQLException
    {
      if (this == REPORT && !readOnly) {
        String msg = String.format("The '%s' value for the query database option is only valid" +
                " in read-only mode.", this.getLabel());
        throw new SQLException(msg, "HY000", 7005);
      }
    }
    
    public int getValue()
    {
      return value;
    }
    
    public String getLabel()
    {
      return label;
    }
    
    @Override
    public String toString()
    {
      return label;
    }
  };
  
  private String              interfaceName;
  private String              loginHost;
  private String              loginUrl;
  private String              password;
  private String              proxyHost;
  private String              proxyPassword;
  private int                 proxyPort;
  private String              proxyUser;
  private String              trustStore;
  private String              trustStorePassword;
  private boolean             enablePreFeb2014Sites;
  private String              userId;
  private int                 compressMode;
  private int                 fetchSize;
  private int                 retryCount;
  private int                 timeoutSeconds;
  private int                 logSoap;
  private int                 timeoutMs;
  /**
   * Holds "loginurl=<url>;userid=<user>", both parts lowercased, built in the constructor.
   */
  private String              connectionKey;
  /**
   * Holds connectionKey followed by ";" and the lowercased password.
   */
  private String              connectionKeyWithPassword;
  private int                 enableTestProcs;
  private boolean             enablePagingWithOrderById;
  private String              driverVersion;
  private String              soapAppId;
  private int                 processingOptions;
  private boolean             enableMtomSupport;
  private boolean             returnRawResults;
  /**
   * The NONE initial value is replaced when loadSettings parses the query database option during
   * construction.
   */
  private QueryDatabaseOption queryDatabaseOption = QueryDatabaseOption.NONE;
  
  /**
   * Runs once at class load, so every key is registered with AdapterSettings before any instance
   * is constructed.
   */
  static
  {
    AdapterSettings.registerProperty(KEY_ENABLE_TEST_PROCS);
    AdapterSettings.registerProperty(KEY_INTERFACE_NAME);
    AdapterSettings.registerProperty(KEY_LOGIN_HOST);
    AdapterSettings.registerProperty(KEY_LOGIN_URL);
    AdapterSettings.registerProperty(KEY_PASSWORD);
    AdapterSettings.registerProperty(KEY_PROXY_HOST);
    AdapterSettings.registerProperty(KEY_PROXY_PASSWORD);
    AdapterSettings.registerProperty(KEY_PROXY_PORT);
    AdapterSettings.registerProperty(KEY_PROXY_USER);
    AdapterSettings.registerProperty(KEY_TRUST_STORE);
    AdapterSettings.registerProperty(KEY_TRUST_STORE_PASSWORD);
    AdapterSettings.registerProperty(KEY_ENABLE_PRE_FEB2014_SITES);
    AdapterSettings.registerProperty(KEY_SERVER_NAME);
    AdapterSettings.registerProperty(KEY_USER_ID);
    AdapterSettings.registerProperty(KEY_WS_COMPRESS_DATA);
    AdapterSettings.registerProperty(KEY_WS_FETCH_SIZE);
    AdapterSettings.registerProperty(KEY_WS_RETRY_COUNT);
    AdapterSettings.registerProperty(KEY_WS_TIMEOUT);
    AdapterSettings.registerProperty(KEY_LOG_SOAP);
    AdapterSettings.registerProperty(KEY_ENABLE_PAGING_WITH_ORDER_BY_ID);
    AdapterSettings.registerProperty(KEY_DRIVER_VERSION);
    AdapterSettings.registerProperty(KEY_SOAP_APP_ID);
    AdapterSettings.registerProperty(KEY_PROCESSING_OPTIONS);
    AdapterSettings.registerProperty(KEY_ENABLE_MTOM_SUPPORT);
    AdapterSettings.registerProperty(KEY_QUERY_DATABASE_OPTION);
    AdapterSettings.registerProperty(KEY_RETURN_RAW_RESULTS);
  }
  
  protected RightNowProperties(String name, AdapterImpl adapter)
    throws AdapterException
  {
    super(name, adapter);
    // Must run before the key building below, which reads the loginUrl, userId and password set
    // there.
    loadSettings();

    StringBuilder sb = new StringBuilder();
    sb.append(KEY_LOGIN_URL);
    sb.append("=");
    sb.append(loginUrl.toLowerCase());
    sb.append(";");
    sb.append(KEY_USER_ID);
    sb.append("=");
    sb.append(userId.toLowerCase());
    connectionKey = sb.toString();
    sb.append(";");
    sb.append(password.toLowerCase());
    connectionKeyWithPassword = sb.toString();

    // Derived once here; the default of 120 seconds becomes 120000 ms.
    timeoutMs = timeoutSeconds * 1000;
  }
  
  @Override
  protected void loadSettings()
    throws AdapterException
  {
    // The base settings load first, then this class's keys.
    super.loadSettings();
    
    interfaceName = getStringProperty(KEY_INTERFACE_NAME, null);
    loginHost = getStringProperty(KEY_LOGIN_HOST, null);
    // A blank or missing loginhost falls back to servername; if servername is also absent, the
    // loginhost value is kept.
    if (loginHost == null || loginHost.trim().length() == 0) {
      loginHost = getStringProperty(KEY_SERVER_NAME, loginHost);
    }
    loginUrl = getStringProperty(KEY_LOGIN_URL, null);
    password = getStringProperty(KEY_PASSWORD, "");
    
    proxyHost = getStringProperty(KEY_PROXY_HOST, "");
    proxyPassword = getStringProperty(KEY_PROXY_PASSWORD, "");
    proxyPort = getIntProperty(KEY_PROXY_PORT, DEFAULT_PROXY_PORT);
    // Zero, the default, is allowed; only negative ports are rejected.
    if (proxyPort < 0) {
      throw exceptions.invalidPropertyValue(KEY_PROXY_PORT);
    }
    proxyUser = getStringProperty(KEY_PROXY_USER, "");
    
    trustStore = getStringProperty(KEY_TRUST_STORE, null);
    trustStorePassword = getStringProperty(KEY_TRUST_STORE_PASSWORD, null);
    // Only the text "true", in any case, enables it; any other text reads as false.
    enablePreFeb2014Sites = Boolean.parseBoolean(getStringProperty(KEY_ENABLE_PRE_FEB2014_SITES, "false"));
  
    userId = getStringProperty(KEY_USER_ID, "");    
    // When absent, compress is used. "compress" and "none" are matched ignoring case, and anything
    // else is rejected.
    String sZipRequest = getStringProperty(KEY_WS_COMPRESS_DATA, null);
    if (sZipRequest != null) {
      String sZip = sZipRequest.toLowerCase();
      if (sZip.equals("compress")) {
        compressMode = WS_COMPRESS_COMPRESS;
      } else if (sZip.equals("none")) {
        compressMode = WS_COMPRESS_NONE;
      } else {
        throw exceptions.invalidPropertyValue(KEY_WS_COMPRESS_DATA);
      }
    } else {
      compressMode = WS_COMPRESS_COMPRESS;
    }
    
    fetchSize = getIntProperty(KEY_WS_FETCH_SIZE, 0);
    
    retryCount = getIntProperty(KEY_WS_RETRY_COUNT, 0);
    // Negative counts are rejected; zero, the default, passes.
    if (retryCount < 0) {
      throw exceptions.invalidPropertyValue(KEY_WS_RETRY_COUNT);
    }
    timeoutSeconds = getIntProperty(KEY_WS_TIMEOUT, DEFAULT_WS_TIMEOUT);
    // Negative timeouts are rejected; zero passes and gives a timeoutMs of 0.
    if (timeoutSeconds < 0) {
      throw exceptions.invalidPropertyValue(KEY_WS_TIMEOUT);
    }
    enableTestProcs = getIntProperty(KEY_ENABLE_TEST_PROCS, 0);
    logSoap = getIntProperty(KEY_LOG_SOAP, DEFAULT_LOG_SOAP);
    // Defaults to true; as with the other boolean keys, only "true" in any case turns it on.
    enablePagingWithOrderById = Boolean.parseBoolean(getStringProperty(KEY_ENABLE_PAGING_WITH_ORDER_BY_ID, "true"));
    driverVersion = getStringProperty(KEY_DRIVER_VERSION, "");
    soapAppId = getStringProperty(KEY_SOAP_APP_ID, "DataDirect_JDBC");
    processingOptions = getIntProperty(KEY_PROCESSING_OPTIONS, 0);
    enableMtomSupport = Boolean.parseBoolean(getStringProperty(KEY_ENABLE_MTOM_SUPPORT, "true"));
    returnRawResults = Boolean.parseBoolean(getStringProperty(KEY_RETURN_RAW_RESULTS, "true"));
    
    // The default text is the REPORT label, so an absent key yields REPORT rather than the field's
    // initial NONE.
    String sQueryDatabaseOption =
        getStringProperty(KEY_QUERY_DATABASE_OPTION, QueryDatabaseOption.REPORT.getLabel());
    try
    {
      queryDatabaseOption = QueryDatabaseOption.parse(sQueryDatabaseOption);
    }
    catch (SQLException e)
    {
      // The SQLException from parse is carried over, with its message, state and code, into the
      // AdapterException that loadSettings declares.
      throw new AdapterException(e.getMessage(), e.getSQLState(), e.getErrorCode());
    }
  }
  
  @Override
  public String getConnectionKey()
  {
    return connectionKey;
  }
  
  public String getInterfaceName()
  {
    return interfaceName;
  }

  public boolean isPagingWithOrderById()
  {
    return enablePagingWithOrderById;
  }

  public String getLoginHost()
  {
    return loginHost;
  }
  
  public String getLoginUrl()
  {
    return loginUrl;
  }
  
  public String getPassword()
  {
    return password;
  }
  
  public String getProxyHost()
  {
    return proxyHost;
  }
  
  public String getProxyPassword()
  {
    return proxyPassword;
  }
  
  public int getProxyPort()
  {
    return proxyPort;
  }
  
  public String getProxyUser()
  {
    return proxyUser;
  }
  
  public String getTrustStore()
  {
    return trustStore;
  }
  
  public String getTrustStorePassword()
  {
    return trustStorePassword;
  }
  
  /**
   * Boxes the primitive flag, so the result is never null.
   */
  public Boolean getEnablePreFeb2014Sites() {
	    return enablePreFeb2014Sites;
  }
  
  public String getUserId()
  {
    return userId;
  }
  
  public int getCompressMode()
  {
    return compressMode;
  }
  
  public int getFetchSize()
  {
    return fetchSize;
  }
  
  /**
   * Replaces the loaded wsfetchsize value; no range check is made here.
   */
  public void setFetchSize(int fetchSize)
  {
    this.fetchSize = fetchSize;
  }
  
  public int getRetryCount()
  {
    return retryCount;
  }
  
  public int getTimeoutSeconds()
  {
    return timeoutSeconds;
  }
  
  public int getTimeoutMs()
  {
    return timeoutMs;
  }

  public int getEnableTestProcs()
  {
    return enableTestProcs;
  }
  
  public int getLogSoap()
  {
    return logSoap;
  }
  
  public int getProcessingOptions()
  {
    return processingOptions;
  }

  /**
   * The password, proxy password and trust store password keys are reported as secret.
   */
  @Override
  protected boolean isSecretProperty(String key)
  {
    if (KEY_PASSWORD.equals(key) || KEY_PROXY_PASSWORD.equals(key) || KEY_TRUST_STORE_PASSWORD.equals(key)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * A non-blank interfacename wins. Otherwise the name is cut from loginurl, which gives null when
   * the URL has no ".cfg" or no '/' before it. When neither is set, error 6097 names
   * interfacename.
   */
  static public String resolveInterfaceName(ConnectionProperties settings, ExceptionFactory errors)
    throws SQLException
  {
    String interfaceName = settings.getProperty(KEY_INTERFACE_NAME);
    if (interfaceName == null || interfaceName.trim().length() == 0) {
      String loginUrl = settings.getProperty(KEY_LOGIN_URL);
      if (loginUrl != null && loginUrl.trim().length() > 0) {
        interfaceName = extractInterfaceName(loginUrl);
      } else {
        throw errors.createException(6097, 
          new String[] { KEY_INTERFACE_NAME },
            "08001");
      }
    }
    return interfaceName;
  }

  /**
   * Parse interface name out of a URL to the INOC. The URL will have the following form or
   * some variant thereof:
   *   https://&lt;host&gt;/cgi-bin/&lt;interface&gt;.cfg/services/soap
   * Here we are parsing out these elements between the last '/' preceding '.cfg' and '.cfg'
   */
  private static String extractInterfaceName(String sURL) {
    // Find the index into the URL of '.cfg'
    int idx2 = sURL.indexOf(".cfg");
    if (idx2 != -1) {
      // Find the nearest '/' looking backwards from the index of '.cfg'.
      // Return everything in between.
      for (int idx = idx2; idx >= 0; idx--) {
        if (sURL.charAt(idx) == '/') {
          return sURL.substring(idx + 1, idx2);
        }
      }
    }
    // Return null when pattern doesn't apply
    return null;
  }

  /**
   * A non-blank loginurl is returned unchanged. Otherwise the URL is built from loginhost (or
   * servername when loginhost is blank) plus interfacename. The interfacename check comes first,
   * so it is required even when the host already holds a full SOAP URL.
   */
  static public String resolveSoapUrl(ConnectionProperties settings, ExceptionFactory errors)
    throws SQLException
  {
    String soapURL = settings.getProperty(KEY_LOGIN_URL);
    if (soapURL == null || soapURL.trim().length() == 0) {
      String host = settings.getProperty(KEY_LOGIN_HOST);
      if (host == null || host.trim().length() == 0) {
        host = settings.getProperty(KEY_SERVER_NAME);
      }
      if (host == null || host.trim().length() == 0) {
        throw errors.createException(6097, 
          new String[] { KEY_LOGIN_HOST },
            "08001");
      }
      String interfaceName = settings.getProperty(KEY_INTERFACE_NAME);
      if (interfaceName == null || interfaceName.trim().length() == 0) {
        throw errors.createException(6097,
          new String[] { KEY_INTERFACE_NAME }, 
          "08001");
      }
      
      if (host.toLowerCase().startsWith("http://")) {
        host = new StringBuilder(host).insert(4, "s").toString();
      }
      
      // A host that is already a complete SOAP endpoint URL, matched ignoring case, is returned as
      // is.
      Pattern p = 
          Pattern.compile("https://.*/cgi-bin/[^/]*\\.cfg/services/soap", Pattern.CASE_INSENSITIVE);
      Matcher m = p.matcher(host);
      if (m.matches()) {
        return host;
      }
      // One trailing '/' is removed so that the format's own "/cgi-bin" does not produce a double
      // slash.
      if (host.toLowerCase().startsWith("https://") && host.toLowerCase().endsWith("/")) {
        host = host.substring(0, host.length() - 1);
      }
      if (host.toLowerCase().startsWith("https://")) {
        soapURL = String.format(SOAP_URL_FORMAT, host, interfaceName);
      } else {
        soapURL = String.format(SOAP_URL_FORMAT_HTTPS, host, interfaceName);
      }
    }
    return soapURL;
  }

  /**
   * Tries loginhost, then servername, then the host part of loginurl. A malformed loginurl is
   * wrapped by the ExceptionFactory, and when none of the three is set, error 6097 names
   * loginhost.
   */
  static public String resolveLoginHost(ConnectionProperties settings, ExceptionFactory errors)
    throws SQLException
  {
    String loginHost = settings.getProperty(KEY_LOGIN_HOST);
    if (loginHost == null || loginHost.trim().length() == 0) {
      loginHost = settings.getProperty(KEY_SERVER_NAME);
    }
    if (loginHost == null || loginHost.trim().length() == 0) {
      String loginUrl = settings.getProperty(KEY_LOGIN_URL);
      if (loginUrl != null && loginUrl.trim().length() > 0) {
        try {
          URL url = new URL(loginUrl);
          loginHost = url.getHost();
        }
        catch (MalformedURLException e) {
          throw errors.wrapException(e); 
        }
      } else {
        throw errors.createException(6097, 
          new String[] { KEY_LOGIN_HOST }, 
          "08001");
      }
    }
    return loginHost;
  }

  public String getConnectionKeyWithPassword()
  {
    return connectionKeyWithPassword;
  }

  public String getDriverVersion()
  {
    return driverVersion;
  }

  public String getSoapAppId()
  {
    return soapAppId;
  }

  public boolean isMtomSupport() {
    return enableMtomSupport;
  }
  
  public QueryDatabaseOption getQueryDatabaseOption()
  {
    return queryDatabaseOption;
  }
  
  public void setQueryDatabaseOption(QueryDatabaseOption queryDatabaseOption)
  {
    // Replaces the option that loadSettings parsed.
    this.queryDatabaseOption = queryDatabaseOption;
  }
  
  public boolean isReturnRawResults()
  {
    return returnRawResults;
  }
  
}
