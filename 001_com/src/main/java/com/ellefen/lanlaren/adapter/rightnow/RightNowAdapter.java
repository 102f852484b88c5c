package com.ellefen.lanlaren.adapter.rightnow;

import com.ellefen.jdbc.oracleservicecloud.OracleServiceCloudDriverBase;
import com.ellefen.lanlaren.adapter.AdapterConnection;
import com.ellefen.lanlaren.adapter.AdapterContext;
import com.ellefen.lanlaren.adapter.AdapterRoot;
import com.ellefen.lanlaren.adapter.BaseAdapter;
import com.ellefen.lanlaren.adapter.BaseSettings;
import com.ellefen.lanlaren.adapter.RightNowSession;
import com.ellefen.lanlaren.adapter.SchemaInfo;
import com.ellefen.lanlaren.adapter.metadata.MetaDataRoot;
import com.ellefen.lanlaren.adapter.metadata.MetaDataSource;
import com.lanlaren.adapter.rightnow.metadata.RightNowDatabaseMetaData;
import com.ellefen.lanlaren.adapter.rightnow.soap.SoapClient;
import com.ellefen.lanlaren.error.AdapterException;
import com.ellefen.rightnowutil.ByteSearchException;
import com.ellefen.rightnowutil.PropertyLoader;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * RightNow cloud adapter
 */
public class RightNowAdapter extends AdapterRoot
{
  private static String revision = "$Revision: #7 $";

  // Basic server info
  public static final String productName = "Oracle Service Cloud";
  public static final String vendorName = "RightNow";
  public static final String apiVersionName = "v1_2";
  public static final String driverVersion = "1.2.0.0";
  public static final int soapVersionMajor = 1;
  public static final int soapVersionMinor = 2;

  // name of the service
  public static final String serviceNamespace = "urn:wsdl.ws.rightnow.com/" + apiVersionName;
  public static final String serviceName = "RightNowSyncService";

  // plugable cache
  static private Hashtable<String, RightNowSettings> sessionCache = new Hashtable<>();
  static private Hashtable<String, RightNowProperties> sessionByNameCache = new Hashtable<>();

  // The build id for the current driver
  public static String buildId = "????";

  private static Logger reflectionLogger;
  private static Logger wssLogger;
  private static Logger unusedLogger;

  static
  {
    // CXF loggers default to OFF. An unparsable ELLEFEN.cxfLoggerLevel makes Level.parse throw; that
    // is logged at CONFIG and the level stays OFF.
    Level level = Level.OFF;

    // If we have a logger level specified, use it
    try
    {
      String specifiedLevel = System.getProperty("ELLEFEN.cxfLoggerLevel");
      level = (specifiedLevel == null) ?
          Level.OFF : Level.parse(specifiedLevel);
    }
    catch (Throwable t)
    {
      Logger.getLogger("datadirect.cloud.adapter").log(Level.CONFIG, "Unable to process ELLEFEN.cxfLoggerLevel", t);
    }

    // Held in static fields because java.util.logging may keep loggers only weakly. A collected
    // logger would lose the level set here.
    reflectionLogger = Logger.getLogger("com.ellefen.rightnow.externals.org.apache.cxf.service.factory.ReflectionServiceFactoryBean");
    reflectionLogger.setLevel(level);
    wssLogger = Logger.getLogger("com.ellefen.rightnow.externals.org.apache.cxf.ws.security.wss4j.WSS4JInInterceptor");
    wssLogger.setLevel(level);

    try
    {
      // Only the class is needed, as the anchor handed to PropertyLoader.
      Class driver = new OracleServiceCloudDriverBase().getClass();

      // Load in properties and return the given one.
      PropertyLoader propertyLoader = new PropertyLoader(driver, "oracleservicecloud.properties");
      Properties props = propertyLoader.load();
      buildId = props.getProperty("buildid", buildId);
    }
    catch (ByteSearchException bse)
    {
      // do nothing, use default
    }
  }


  private final Logger logger;
  private final RightNowError errors;
  private HashMap<String, SoapClient> metadataCache = new HashMap<>();

  /**
   * Constructor
   */
  public RightNowAdapter(String dataWindowName)
  {
    // Each data window logs under its own child of "datadirect.cloud.adapter".
    this.logger = Logger.getLogger("datadirect.cloud.adapter." + dataWindowName);
    this.errors = new RightNowError(this.logger);
  }

  /**
   * Called when adapter initially connects to the db
   *
   * @param location String
   * @return session settings
   * @throws AdapterException
   */
  @Override
  public RightNowSession openSession(String location)
      throws AdapterException
  {
    String key = location;
    if (key == null)
      key = "";
    // Every adapter that asks for the same location gets the same RightNowProperties instance.
    RightNowProperties raSession = sessionByNameCache.get(key);

    if (raSession == null)
    {
      raSession = new RightNowProperties(key, errors);
      sessionByNameCache.put(key, raSession);
    }

    return raSession;
  }

  /**
   * Creates a new connection for the proxy to return
   *
   * @param raSession the session created by openSession
   * @return Connection
   * @throws AdapterException
   */
  @Override
  public AdapterConnection createQuery(
      AdapterContext contextInfo,
      RightNowSession raSession,
      MetaDataRoot metadata) throws AdapterException
  {
    return new RightNowConnection(this, contextInfo, (RightNowProperties) raSession, metadata);
  }

  /**
   * Called when adapter connects to the actual data
   *
   * @param location String
   * @return connectionSettings
   * @throws AdapterException
   */
  @Override
  public BaseSettings openConnection(String location)
      throws AdapterException
  {
    String key = location;
    if (key == null)
      key = "";
    RightNowSettings settings = sessionCache.get(key);

    if (settings == null)
    {
      settings = new RightNowSettings(key, errors);
      sessionCache.put(key, settings);
    }
    else
    {
      // reload the cached settings and mark them as no longer cached
      settings.loadSettings(false);
      settings.setCached(false);
    }

    return settings;
  }

  @Override
  public MetaDataSource createMetadata(BaseSettings connectionSettings)
      throws AdapterException
  {
    return new RightNowDatabaseMetaData(this, (RightNowSettings) connectionSettings);
  }

  /**
   * Creates a SchemaInfo (rowset) based on a MetaDataRoot (metadata)
   *
   * @param metadata Object
   * @return a created schema info (rowset)
   * @throws AdapterException
   */
  @Override
  public SchemaInfo createRowSet(MetaDataRoot metadata)
      throws AdapterException
  {
    return new RightNowMetadataAdapter(metadata);
  }

  /**
   * @return BaseAdapter
   * @throws AdapterException
   */
  @Override
  public BaseAdapter createMetadataInfo() throws AdapterException
  {
    return new NoOpConnection();
  }

  /**
   * Get the error factory
   *
   * @return the error factory of this adapter
   */
  public RightNowError getErrors()
  {
    return this.errors;
  }

  public SoapClient getSoapMetadata(RightNowConnection query, RightNowSettings settings) throws AdapterException
  {
    RightNowProperties properties = query.getConnectionProperties();

    // The key includes the password, so the same connection key with a different password gets its
    // own invoker.
    SoapClient invoker = metadataCache.get(properties.getConnectionKeyWithPassword());
    if (invoker == null)
    {
      invoker = new SoapClient(errors, properties);
      this.metadataCache.put(properties.getConnectionKeyWithPassword(), invoker);
    }

    return invoker;
  }
}
