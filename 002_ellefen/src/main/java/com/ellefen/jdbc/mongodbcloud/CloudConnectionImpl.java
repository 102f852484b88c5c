/*
 * Opens a SQL engine from validated connection properties and maps JDBC connection calls onto it:
 * auto-commit, commit, rollback, read-only and close. It also converts engine exceptions and
 * warnings into SQLExceptions and warning entries. The base connection calls its factory methods
 * to build statements, metadata, result-set factories and per-type attribute handlers.
 * writePersistenceProperties fills a PersistenceProperties and hands it to applyEngineSettings,
 * which parses fetch size, transaction mode, scroll mode, call limit and engine mode into fields
 * before opening the engine. The transaction methods and getters read those fields and the engine
 * afterwards, so they depend on that call having succeeded. Schema map paths are built by
 * resolveSchemaFile and checked by validateConfigPath.
 */
package com.ellefen.jdbc.mongodbcloud;

import com.ellefen.jdbc.mongodbbase.BaseAttributeHandler;
import com.ellefen.jdbc.mongodbbase.BaseConnectionImpl;
import com.ellefen.jdbc.mongodbbase.BaseConnectionInfo;
import com.ellefen.jdbc.mongodbbase.BaseConnectionProperties;
import com.ellefen.jdbc.mongodbbase.BaseDatabaseMetaData;
import com.ellefen.jdbc.mongodbbase.BaseDriverProperties;
import com.ellefen.jdbc.mongodbbase.BaseResultSet;
import com.ellefen.jdbc.mongodbbase.BaseResultSetFactory;
import com.ellefen.jdbc.mongodbbase.BaseStatementImpl;
import com.ellefen.jdbc.mongodbbase.BaseWarnings;
import com.ellefen.mongodbcloud.sql.SqlEngine;
import com.ellefen.mongodbcloud.sql.SqlEngineException;
import com.ellefen.mongodbcloud.sql.SqlEngineExceptionChain;
import com.ellefen.mongodbcloud.sql.SqlEngineLogging;
import com.ellefen.mongodbcloud.sql.persist.PersistenceProperties;
import com.ellefen.mongodbcloud.sql.result.ResultError;
import com.ellefen.mongodbutil.BsonStringException;
import com.ellefen.mongodbutil.ResourceLoader;

import java.io.File;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class CloudConnectionImpl extends BaseConnectionImpl
{
    static String revision = "$Revision: #10 $";

    /**
     * Keys looked up in the base connectionProperties. The mixed-case ones, such as serverHostName
     * and persistenceID, are passed to get exactly as written here.
     */
    public static final String PROP_TRANSACTION_MODE = "transactionmode";
    public static final String PROP_STMT_CALL_LIMIT = "stmtcalllimit";
    public static final String PROP_STMT_CALL_LIMIT_BEHAVIOR = "stmtcalllimitbehavior";
    public static final String PROP_READ_ONLY = "readonly";
    public static final String PROP_CONFIG_OPTIONS = "configoptions";
    public static final String PROP_CREATE_DB = "createdb";
    public static final String PROP_FETCH_SIZE = "fetchsize";
    public static final String PROP_LOG_CONFIG_FILE = "logconfigfile";
    public static final String PROP_ENABLE_SCROLLABLE_RESULT_SETS = "enablescrollableresultsets";
    public static final String PROP_RESULT_MEMORY_ROWS = "resultmemoryrows";
    public static final String PROP_QUERY_EVALUATION_MODE = "queryevaluationmode";
    public static final String PROP_ASYNC_QUEUE_SIZE = "asyncqueuesize";
    public static final String PROP_RESULT_MEMORY_SIZE = "resultmemorysize";
    public static final String PROP_FETCH_MEMORY_SIZE = "fetchmemorysize";
    public static final String PROP_SQL_ENGINE_MODE = "sqlenginemode";
    public static final String PROP_SERVER_PORT_NUMBER = "serverportnumber";
    public static final String PROP_SERVER_HOST_NAME = "serverHostName";
    public static final String PROP_PERSISTENCE_INFO = "persistenceInfo";
    public static final String PROP_PERSISTENCE_ID = "persistenceID";
    public static final String PROP_DISABLE_FEATURES = "disableFeatures";
    public static final String PROP_CLIENT_TIMEZONE = "clientTimezone";
    public static final String PROP_APP_WORKAROUNDS = "appworkarounds";
    public static final String PROP_SCHEMA_MAP = "schemamap";
    public static final String PROP_SCHEMA_DEFINITION = "schemadefinition";
    public static final String PROP_ALLOW_RELATIVE_SCHEMA_MAP = "allowrelativeschemamap";

    /**
     * Accepted sqlenginemode texts: applyEngineSettings maps direct to 0, server to 1 and
     * directserial to 2, and fails the connection on anything else.
     */
    public static final String VALUE_SERVER = "server";
    public static final String VALUE_DIRECT = "direct";
    public static final String VALUE_DIRECT_SERIAL = "directserial";
    public static final String VALUE_DIRECT_ALT = "direct";

    /**
     * Kept as text and parsed back to 9001 in applyEngineSettings when serverportnumber is absent
     * or not a number.
     */
    public static final String DEFAULT_PORT = Integer.toString(9001);
    public static final String DEFAULT_HOST = "localhost";

    /**
     * stmtcalllimitbehavior values: ReturnResults, in any case, yields call behavior 2 for the
     * engine, and every other text yields 1.
     */
    public static final String VALUE_RETURN_RESULTS = "ReturnResults";
    public static final String VALUE_ERROR_ALWAYS = "ErrorAlways";

    /**
     * transactionmode texts, matched case-insensitively; a value that is neither BatchEmulated nor
     * Ignore ends up as TX_MODE_NONE.
     */
    public static final String VALUE_BATCH_EMULATED = "BatchEmulated";
    public static final String VALUE_IGNORE = "Ignore";
    public static final String VALUE_NO_TRANSACTIONS = "NoTransactions";

    public static final String VALUE_NO_TRANSACTIONS_DEFAULT = "NoTransactions";

    /**
     * Codes held in transactionMode. With IGNORE, commit does nothing and rollback fails. With
     * NONE, turning auto-commit off fails. Only BATCH_EMULATED passes both to the engine.
     */
    static final int TX_MODE_BATCH_EMULATED = 0;
    static final int TX_MODE_IGNORE = 1;
    static final int TX_MODE_NONE = 2;

    /**
     * The only two numbers accepted from enablescrollableresultsets; any other number fails the
     * connection, and only SCROLL_ON makes isScrollableResultSets true.
     */
    static final int SCROLL_OFF = 1;
    static final int SCROLL_ON = 3;

    /**
     * Default for text properties, the catalog name, and the encoding that
     * writePersistenceProperties passes to the engine.
     */
    public static final String EMPTY = "";

    public static final String VALUE_NOT_EXIST = "NotExist";
    public static final int DEFAULT_FETCH_SIZE = 100;
    public static final int DEFAULT_STMT_CALL_LIMIT = 1;

    /**
     * Null until applyEngineSettings opens it and null again after close; the transaction methods
     * and addWarnings call it without a null check, so they need an open engine.
     */
    SqlEngine engine;
    /**
     * Set only after a successful close, so repeated close calls return at once.
     */
    boolean closed;
    /**
     * Never negative once applyEngineSettings has returned normally.
     */
    private int fetchSize;
    private int transactionMode;
    private int scrollableMode = SCROLL_OFF;
    /**
     * Used both as the registered default text for stmtcalllimit and as the fallback engine call
     * limit when that property is missing or unparsable.
     */
    protected int stmtCallLimit = 0;
    /**
     * Stays null until setTimeZone or getCalendar creates it.
     */
    private Calendar calendar;
    /**
     * 0, 1 or 2 after applyEngineSettings, as mapped from the sqlenginemode text.
     */
    int sqlEngineMode;
    /**
     * Reset by every resolveSchemaFile call and read by validateConfigPath, so a direct
     * validateConfigPath call sees the last value, false at first.
     */
    public boolean allowRelativeSchemaMap;

    /**
     * Closes the connection when the object is collected; any SQLException from close is dropped
     * here.
     */
    @Override
    protected void finalize()
    {
        try {
            close();
        } catch (SQLException e) {
            // ignore
        }
    }   //finalize

    /**
     * Configures engine logging from the properties file, then checks the logger named by the
     * fixed prefix plus the last path part of baseName. For baseName "logs/conn1" the logger is
     * the prefix plus "conn1". With FINER enabled the result is "(log=(generic)...:<logger>)",
     * with ";logIS=yes" inserted when FINEST is also enabled; otherwise null.
     */
    public static String getLogWriterInfo(String loggingPropsFile,
                                            String baseName)
    {
        SqlEngineLogging.configure(loggingPropsFile, baseName);
        String loggerName = 
            new File(baseName).getName(); //path removed
        loggerName = "datadirect.jdbc.cloud." + loggerName;
        Logger logger = Logger.getLogger(loggerName);
        StringBuilder sb;
        if (logger.isLoggable(Level.FINER)) {
            sb = new StringBuilder();
            sb.append("(log=(generic)com.ellefen.jdbc.mongodbcloud.CloudCommonLoggingWriter:");
            sb.append(loggerName);
            if (logger.isLoggable(Level.FINEST)) {
                sb.append(";logIS=yes");
            }
            sb.append(')');
            return sb.toString();
        } else {
            return null;
        }
    }   //getLogWriterInfo

    @Override
    protected String getCatalogName() throws SQLException
    {
        return EMPTY;
    }   //getCatalogName

    /**
     * If engine.close throws, engine and closed are left unchanged, so a later close calls
     * engine.close again.
     */
    @Override
    public void close() throws SQLException
    {
        if (closed)
            return;
        if (engine != null)
            engine.close();
        engine = null;
        closed = true;
    }   //close

    @Override
    public boolean supportsTransactions()
    {
        return true;
    }   //supportsTransactions

    //overrides BaseConnectionImpl
    @Override
    protected boolean isSchemaSupported()
    {
        return true;
    }   //isSchemaSupported

    //overrides BaseConnectionImpl
    @Override
    protected BaseConnectionInfo createConnectionInfo()
            throws SQLException
    {
        return new CloudConnectionInfo(this);
    }

    /**
     * type and concurrency are not used; each statement is a CloudStatementImpl bound to this
     * connection.
     */
    @Override
    protected BaseStatementImpl createStatementImpl(int type,
                    int concurrency) throws
                SQLException
    {
        return new CloudStatementImpl(this);
    }   //createStatementImpl

    @Override
    public BaseDatabaseMetaData createDatabaseMetaData() throws SQLException
    {
        return new CloudDatabaseMetaData(this);
    }   //createDatabaseMetaData

    @Override
    public BaseResultSetFactory createResultSetFactory()
    {
        return new CloudResultSetFactory(this);

    }   //createResultSetFactory

    //overrides BaseConnectionImpl
    @Override
    protected void registerProperties(BaseDriverProperties properties)
    {
        String[] booleanValues = { "false", "true" };
        properties.add("user",
                "user ID", EMPTY, null, true);
        properties.add("password",
                "Password", EMPTY, null, true);
        properties.add("databaseName",
                "Database Name", EMPTY, null, false);
        // The default text is taken from stmtCallLimit as it stands when registration runs, 0
        // unless it was changed earlier.
        properties.add(PROP_STMT_CALL_LIMIT,
                "Statement Call Limit", Integer.toString(stmtCallLimit),
                null, false);
        properties.add(PROP_STMT_CALL_LIMIT_BEHAVIOR,
                "Statement Call Limit Behavior",
                VALUE_ERROR_ALWAYS, new String[] { VALUE_RETURN_RESULTS,
                        VALUE_ERROR_ALWAYS }, false);
        properties.add(PROP_READ_ONLY,
                "Read Only",
                "false",
                booleanValues, false);
        properties.add(PROP_CONFIG_OPTIONS,
                "Config Options", EMPTY, null, false);
        properties.add(PROP_CREATE_DB,
                "Create Database", VALUE_NOT_EXIST, new String[] {VALUE_NOT_EXIST, "ForceNew", "No"},false);    
        properties.add(PROP_FETCH_SIZE,
                "Fetch Size", Integer.toString(DEFAULT_FETCH_SIZE), null, false);
        properties.add(PROP_TRANSACTION_MODE,
                "Transaction Mode", VALUE_NO_TRANSACTIONS,
                new String[] { VALUE_BATCH_EMULATED, VALUE_NO_TRANSACTIONS,
                        VALUE_IGNORE }, false);
        properties.add(PROP_LOG_CONFIG_FILE,
                "Log Config File", "ddlogging.properties", null, false);
        properties.add(PROP_SCHEMA_MAP,
                "Schema Map Location", EMPTY, null, false);
        properties.add("bulkLoadBatchSize",
            "Specifies the number of rows that the driver sends to the database "
            + "at a time during bulk operations.", "10000", null, false);
    }   //registerProperties

    @Override
    public void writePersistenceProperties() throws SQLException
    {
        // Pass the cloud adapter settings to the engine and open it.
        PersistenceProperties properties = new PersistenceProperties();
        // Adapter and connection string are copied under engine-side names; the encoding later
        // passed to applyEngineSettings is the empty string, not getCharacterEncoding.
        String adapter = super.connectionProperties.get("cloudAdapter");
        String connectionString = super.connectionProperties.get("cloudconnectionstring");
        properties.setProperty("clouddb.adapter", adapter);
        properties.setProperty("clouddb.connection_string", connectionString);
        // the resolved schema map path (no ".config"), when one is given
        if (super.connectionProperties.get("cloudschemamap") != null)
            properties.setProperty("cloudschemamap", super.connectionProperties.get("cloudschemamap"));
        applyEngineSettings(properties, EMPTY);
    }

    /**
     * Null or empty input returns the default, for example ("", "guest") gives "guest"; any other
     * text is returned unchanged.
     */
    public static String valueOrDefault(String username, String defaultUser)
    {
        if (username == null || username.length() == 0)
            username = defaultUser;
        return username;
    }   //valueOrDefault

    /**
     * A non-empty schemamap wins; otherwise schemadefinition is returned, which may itself be null
     * or empty.
     */
    public static String getSchemaMapValue(BaseConnectionProperties properties)
    {
        String schemaLocation = properties.get(PROP_SCHEMA_MAP);
        if (schemaLocation == null || schemaLocation.length()==0)
        {
            schemaLocation = properties.get(PROP_SCHEMA_DEFINITION);
        }
        return schemaLocation;
    }

    /**
     * Uses an explicit schemamap or schemadefinition as given. Without one, it builds a per-user
     * default path ending in databaseName when schemaData is empty. A bare file name in schemaData
     * is prefixed with the working directory, and any other schemaData is used as is. For
     * schemaData "orders" and user.dir "/opt/app" the path is "/opt/app/orders".
     * validateConfigPath then checks "/opt/app/orders.config" and returns "/opt/app/orders".
     */
    public String resolveSchemaFile(String schemaData, String databaseName) throws SQLException
    {

        String schemaLocation = getSchemaMapValue(super.connectionProperties);
        // Boolean.parseBoolean gives false for null and for any text other than "true" in any
        // case, so relative paths are refused by default.
        allowRelativeSchemaMap = Boolean.parseBoolean(super.connectionProperties.get(PROP_ALLOW_RELATIVE_SCHEMA_MAP));
        String operatingSystem = System.getProperty("os.name");
        // A lowercase os.name containing "win" selects backslash paths and the LOCALAPPDATA base.
        boolean isWindowsOperatingSystem = operatingSystem.toLowerCase().contains("win");
        // Entered only when neither schema property gave a non-empty value.
        if (schemaLocation == null || schemaLocation.length()==0 || (schemaLocation == null && schemaData != null)) {
            if (schemaData == null || schemaData.length()==0) {
                if (isWindowsOperatingSystem) {
                    String localAppDataEnvironmentVariable = System.getenv("LOCALAPPDATA");
                    // The folder name carries the connection's product name, and databaseName
                    // becomes the last path part.
                    String baseSchemaPath = String.format("\\Examplesoft\\Bridge\\%s_Schema\\", super.connection.productName);
                    schemaLocation = localAppDataEnvironmentVariable + baseSchemaPath + databaseName;
                } else {
                    String baseSchemaPath = String.format("/examplesoft/bridge/%s_schema/", super.connection.productName);
                    schemaLocation = System.getProperty("user.home") + baseSchemaPath + databaseName;  
                }
            }else {
                // A value with no slash, backslash or colon is treated as a bare file name;
                // anything with one of them counts as a path and is kept as given.
                if (schemaData != null && !schemaData.contains("/") && !schemaData.contains("\\") && !schemaData.contains(":")) {
                    if (isWindowsOperatingSystem)
                        schemaLocation = System.getProperty("user.dir").concat(Character.toString('\\'))+ schemaData;
                    else
                        schemaLocation = System.getProperty("user.dir").concat(Character.toString('/'))+ schemaData;
                }else {
                    schemaLocation = schemaData;
                }}   
        }
        return validateConfigPath(schemaLocation);
    }

    /**
     * Null or empty input fails with error 7010. The checks run on the name with ".config" added.
     * A relative path is refused unless allowRelativeSchemaMap is set, and an existing directory
     * fails with 7007. For a missing file, the parent must be a directory or be created. The
     * result drops ".config" again, so "C:\maps\db1" and "C:\maps\db1.config" both return
     * "C:\maps\db1".
     */
    public String validateConfigPath(String provisionalPath) throws SQLException
    {        
        if (provisionalPath == null || provisionalPath.length()==0) {
            throw super.exceptions.createException(7010, "08001"); 
        }

        if (!provisionalPath.endsWith(".config")) {
            provisionalPath += ".config";   
        } 

        File schemaMapLocation = new File(provisionalPath);    
        if (!allowRelativeSchemaMap  && !schemaMapLocation.isAbsolute()) {
            throw super.exceptions.createException(7006, "08001");
        }  
        if (schemaMapLocation.exists()) {
            if (schemaMapLocation.isDirectory()) {
                throw super.exceptions.createException(7007, "08001");
            } 
        } else {
            // Taking the absolute file first gives a relative name such as "db1.config" the
            // working directory as parent instead of null.
            File driverDirectory = schemaMapLocation.getAbsoluteFile().getParentFile();
            if (driverDirectory.exists()) {         
                // An existing parent that is a plain file cannot hold the schema map, so error
                // 7008 names that path.
                if (!driverDirectory.isDirectory()) {
                    throw super.exceptions.createException(7008, new String[] {driverDirectory.getPath()}, "08001");
                } 
            } else {
                //Create a directory where a Schema Map will be generated
                try {   
                    // mkdirs reports failure by returning false rather than throwing, so the
                    // isDirectory check after it is what catches a directory that was not created.
                    driverDirectory.mkdirs();
                } catch (Exception e) {
                    throw super.exceptions.createException(7009, new String[] {driverDirectory.getPath()}, "08001");
                }
                if (!driverDirectory.isDirectory())
                    throw super.exceptions.createException(7009, new String[] {driverDirectory.getPath()}, "08001");
            }
        }
        // The ".config" suffix is present here in every case, since it was appended above when
        // missing, so exactly that suffix is cut off.
        return provisionalPath.substring(0, provisionalPath.length() - ".config".length());
    }

    /**
     * Append property=value; to url if the value is not null
     */
    protected static void appendProperty(StringBuilder url,
                            String property, String value)
    {
        // A null value adds nothing, not even the property name.
        if (value == null)
            return;
        url.append(property);
        url.append("=");
        // Quoting is needed when the value holds either quote, '=' or ';', which would otherwise
        // split or end the property=value; pair.
        boolean hasSingle = (value.indexOf('\'') != -1);
        boolean hasDouble = (value.indexOf('"') != -1);
        if (hasSingle || hasDouble
                || value.indexOf('=') != -1 || value.indexOf(';') != -1)
        {
            // Double quotes are used when the value has none inside, so a=b becomes "a=b"; a value
            // holding only double quotes gets single quotes instead.
            if (!hasDouble)
            {
                url.append('"');
                url.append(value);
                url.append('"');
            } else if (!hasSingle)
            {
                url.append('\'');
                url.append(value);
                url.append('\'');
            } else  // has both kinds of quotes
            {
                // Must escape and use single quotes
                url.append('\'');
                // With both quote kinds present, single quotes wrap the value and each inner
                // single quote is doubled: it's "x" becomes 'it''s "x"'.
                final int n = value.length();
                for (int i = 0; i < n; i++)
                {
                    char c = value.charAt(i);
                    if (c == '\'')
                        url.append("''");
                    else
                        url.append(c);
                }
                url.append('\'');
            }
        } else
            url.append(value);
        // Every appended pair ends with ';', the last one included.
        url.append(";");
    }   //appendProperty

    @Override
    public String getCharacterEncoding()
    {
        return "utf-8";
    }   //getCharacterEncoding

    /**
     * Keeps only the part before the first '@'. The first kept character must be a Java identifier
     * start, and later ones must be identifier parts; everything else is dropped. "9john.doe@host"
     * gives "johndoe". Null or empty input gives the empty string.
     */
    public static String sanitizeUserName(String userName)
    {
        String uid;
        if (userName == null || userName.length() == 0)
        {
            return EMPTY;
        } else {
            StringBuilder sb = new StringBuilder();
            int end = userName.indexOf('@');
            if (end == -1)
                end = userName.length();
            boolean first = true;
            for (int i = 0; i < end; i++) {
                char c = userName.charAt(i);
                if (first) {
                    if (Character.isJavaIdentifierStart(c)) {
                        sb.append(c);
                        first = false;
                    }
                } else if (Character.isJavaIdentifierPart(c)) {
                    sb.append(c);
                }
            }
            // Used when no identifier-start character was found, for example "123@host" gives
            // "USER123" and "@host" gives "USER".
            if (sb.length() == 0) {
                sb.append("USER");
                for (int i = 0; i < end; i++) {
                    char c = userName.charAt(i);
                    if (Character.isJavaIdentifierPart(c))
                        sb.append(c);
                }
            }
            uid = sb.toString();
        }
        return uid;
    }   //sanitizeUserName


    //overrides BaseConnectionImpl
    @Override
    public boolean supportsMultiRowInsert()
    {
        return true;
    }   //supportsMultiRowInsert

        /**
         * Validates settings and stores them in fields, adds tuning values to properties, and
         * opens the engine last. A failed validation throws before the engine is touched. A failed
         * open leaves the parsed fields set while engine keeps its previous value.
         */
        public void applyEngineSettings(PersistenceProperties properties, String encoding)
                                        throws SQLException
        {
                //////////////////////////////
                // Check the fetch size
                String fetchSizeValue = super.connectionProperties.get(PROP_FETCH_SIZE);
                try {
                        // A missing value makes parseInt throw NumberFormatException, so absent
                        // and non-numeric fetch sizes both end in error 7005; "-1" fails the range
                        // check with the same code.
                        fetchSize = Integer.parseInt(fetchSizeValue);
                        if (fetchSize < 0) {
                                throw super.exceptions.createException(7005,
                        new String[]{PROP_FETCH_SIZE}, "08001");
                        }
                } catch (NumberFormatException ex) {
                        throw super.exceptions.createException(7005,
                    new String[]{PROP_FETCH_SIZE}, "08001");
                }/*end catch*/
                // Check the transaction mode
                String transaction = getStringProperty(PROP_TRANSACTION_MODE,
                                VALUE_NO_TRANSACTIONS);
                // "ignore" in any case gives TX_MODE_IGNORE; an unknown text such as "foo" falls
                // through to TX_MODE_NONE without an error.
                if (transaction.equalsIgnoreCase(VALUE_BATCH_EMULATED))
                        transactionMode = TX_MODE_BATCH_EMULATED;
                else
                        if (transaction.equalsIgnoreCase(VALUE_IGNORE))
                                transactionMode = TX_MODE_IGNORE;
                        else
                                transactionMode = TX_MODE_NONE;
                //////////////////////////////
                // check enablescrollableresultsets setting
                String enableScrollableResultSets =
                          super.connectionProperties.get(PROP_ENABLE_SCROLLABLE_RESULT_SETS);
                // An absent value leaves scrollableMode at SCROLL_OFF. The out-of-range
                // SQLException thrown inside is caught by the broad catch and replaced by one with
                // the same code, so both paths report 7005.
                if (enableScrollableResultSets != null) {
                        try {
                                scrollableMode = Integer
                                                                  .parseInt(enableScrollableResultSets);
                                if (scrollableMode != SCROLL_OFF &&
                                        scrollableMode != SCROLL_ON)
                                        throw super.exceptions.createException(7005, new String[]
                                                    { PROP_ENABLE_SCROLLABLE_RESULT_SETS },
                                                    "08001");
                        } catch (Exception ex) {
                                throw super.exceptions.createException(7005, new String[]
                                        { PROP_ENABLE_SCROLLABLE_RESULT_SETS }, "08001");
                        }/*end catch*/
                }/*end if*/
                //////////////////////////////
                // Get the stmtcalllimit property for the server...
                int engineCallLimit = getIntProperty(PROP_STMT_CALL_LIMIT, stmtCallLimit);
                String behavior = getStringProperty(
                    PROP_STMT_CALL_LIMIT_BEHAVIOR,
                    VALUE_ERROR_ALWAYS);
                boolean requestReturnResults =
                behavior.equalsIgnoreCase(VALUE_RETURN_RESULTS);
                int callBehavior = requestReturnResults ?
                        2 : 1;
                boolean readOnly =
                super.connectionProperties.getBoolean(PROP_READ_ONLY);
                ////////////////////////////////////////////
                properties.setValue("shutdown", true);
                // When persistenceID is given, a lock-file setting is passed as "false".
                if (super.connectionProperties.get(PROP_PERSISTENCE_ID) != null)
                    properties.setProperty("hsqldb.lock_file", "false");
                // These optional tuning values are copied as text only when present, under
                // "cloud"-prefixed names, and are not parsed here.
                String resultMemoryRows = super.connectionProperties.get(PROP_RESULT_MEMORY_ROWS);
                if (resultMemoryRows != null)
                    properties.setProperty("cloudresultmemoryrows",
                                     resultMemoryRows);
                String asyncQueueSize = super.connectionProperties.get(PROP_ASYNC_QUEUE_SIZE);
                if (asyncQueueSize != null)
                    properties.setProperty("cloudasyncqueuesize",
                                     asyncQueueSize);
                String resultMemorySize = super.connectionProperties.get(PROP_RESULT_MEMORY_SIZE);
                if (resultMemorySize != null)
                    properties.setProperty("cloudresultmemorysize",
                                     resultMemorySize);
                String fetchMemorySize = super.connectionProperties.get(PROP_FETCH_MEMORY_SIZE);
                if (fetchMemorySize != null)
                        properties.setProperty("cloudfetchmemorysize",
                                         fetchMemorySize);
                // Missing or non-numeric queryevaluationmode becomes 1.
                properties.setValue("cloudqueryevaluationmode",
                                     getIntProperty(PROP_QUERY_EVALUATION_MODE,
                                         1));

                // A missing or empty sqlenginemode defaults to direct; "SERVER" matches server
                // since the comparison ignores case.
                String sqlEngineModeValue = getStringProperty(
                                PROP_SQL_ENGINE_MODE, VALUE_DIRECT);
                if (sqlEngineModeValue.equalsIgnoreCase(VALUE_DIRECT))
                        sqlEngineMode = 0;
                else
                        if (sqlEngineModeValue.equalsIgnoreCase(VALUE_SERVER))
                                sqlEngineMode = 1;
                        else
                                if (sqlEngineModeValue.equalsIgnoreCase(
                                        VALUE_DIRECT_SERIAL))
                                        sqlEngineMode = 2;
                                else
                                        throw super.exceptions.createException(7005, new String[]
                                        { PROP_SQL_ENGINE_MODE },
                                        "08001");
                // A missing or unparsable port becomes 9001, and a missing or empty host becomes
                // localhost.
                int sqlEnginePort = getIntProperty(PROP_SERVER_PORT_NUMBER,
                                Integer.parseInt(DEFAULT_PORT));
                String sqlEngineHost = getStringProperty(PROP_SERVER_HOST_NAME,
                                DEFAULT_HOST);
                try
                {
                        // Warnings raised while opening are copied into the connection's warnings
                        // right away.
                        this.engine = SqlEngine.open(properties, encoding,
                                                                             engineCallLimit, callBehavior, sqlEngineMode,
                                                                             sqlEngineHost, sqlEnginePort, readOnly);
                        addWarnings(super.warnings);
                } catch (SqlEngineException ex)
                {
                        throw toSQLException(ex);
                }/*end catch*/
        }

        @Override
        protected void disableAutoCommit() throws SQLException
        {
                // In Ignore mode the engine is left in auto-commit; in NoTransactions mode the
                // request fails with error 7001; only BatchEmulated reaches the engine.
                if (transactionMode == TX_MODE_IGNORE)
                        return;
                else
                        if (transactionMode == TX_MODE_NONE)
                                throw super.exceptions.createException(7001, "HYC00");
                try
                {
                        engine.setAutoCommit(false);
                        addWarnings(super.warnings);

                } catch (SqlEngineExceptionChain ae)
                {
                        throw toSQLExceptionChain(ae);
                } catch (SqlEngineException ex)
                {
                        throw toSQLException(ex);
                }/*end catch*/
        }/*end disableAutoCommit*/

        /**
         * No transaction-mode check here, so turning auto-commit back on always goes to the
         * engine.
         */
        @Override
        protected void enableAutoCommit() throws SQLException
        {
                try
                {
                        engine.setAutoCommit(true);
                        addWarnings(super.warnings);
                } catch (SqlEngineExceptionChain ae)
                {
                        throw toSQLExceptionChain(ae);
                } catch (SqlEngineException ex)
                {
                        throw toSQLException(ex);
                }/*end catch*/
        }/*end enableAutoCommit*/

        @Override
        protected void commitTransaction() throws SQLException
        {
                // Ignore mode reports success without contacting the engine; BatchEmulated and
                // NoTransactions both call engine.commit.
                if (transactionMode == TX_MODE_IGNORE)
                        return;
                try
                {
                        engine.commit();
                        addWarnings(super.warnings);

                } catch (SqlEngineExceptionChain ae)
                {
                        throw toSQLExceptionChain(ae);
                } catch (SqlEngineException ex)
                {
                        throw toSQLException(ex);
                }/*end catch*/
        }/*end commitTransaction*/

        @Override
        protected void rollbackTransaction() throws SQLException
        {
                // Unlike commit, Ignore mode makes rollback fail with error 7002 instead of
                // returning quietly.
                if (transactionMode == TX_MODE_IGNORE)
                        throw super.exceptions.createException(7002, "25000");
                try
                {
                        engine.rollback();
                        addWarnings(super.warnings);
                } catch (SqlEngineException ex)
                {
                        throw toSQLException(ex);
                }/*end catch*/
        }/*end rollbackTransaction*/


        /**
         * Missing or unparsable text returns the default, so "abc" and " 5" with a leading space
         * both give defaultValue.
         */
        public int getIntProperty(String key, int defaultValue)
        {
                String temp = super.connectionProperties.get(key);
                if (temp != null)
                {
                        try
                        {
                                defaultValue = Integer.parseInt(temp);
                        } catch (Exception ex)
                        { // use default
                        }/*end catch*/
                }/*end if*/
                return defaultValue;
        }/*end getIntProperty*/

        /**
         * An empty string counts as missing and yields the default.
         */
        final String getStringProperty(String key, String defaultValue)
        {
                String s = super.connectionProperties.get(key);
                return ((s == null || s.length() == 0) ? defaultValue : s);
        }/*end getStringProperty*/

        /**
         * Before the engine is opened or after close this does nothing and reports no error.
         */
        @Override
        public void setReadOnly(boolean readOnly) throws SQLException
        {
                try
                {
                        if (engine != null)
                                engine.setReadOnly(readOnly);
                } catch (SqlEngineException ex)
                {
                        throw toSQLException(ex);
                }/*end catch*/
        }/*end setReadOnly*/

        /**
         * Meaningful only after applyEngineSettings has run; until then it returns 0.
         */
        final int getFetchSize()
        {
            return fetchSize;
        }/*end getFetchSize*/

        final int getTransactionMode()
        {
            return transactionMode;
        }/*end getTransactionMode*/

        //overrides BaseConnectionImpl
        @Override
        protected boolean isScrollableResultSets()
        {
                return (scrollableMode == SCROLL_ON);
        }/*end isScrollableResultSets*/

        /**
         * TimeZone.getTimeZone returns GMT for an unknown ID, so a mistyped zone name does not
         * fail here.
         */
        protected void setTimeZone(String timeZone)
        {
            this.calendar = Calendar.getInstance(
                    TimeZone.getTimeZone(timeZone));
        }   //setTimeZone

        /**
         * Created once in the default zone if setTimeZone was not called, and the same instance is
         * handed to every caller.
         */
        final Calendar getCalendar()
        {
                if (calendar == null)
                        calendar = Calendar.getInstance();
                return calendar;
        }/*end getCalendar*/

        /**
         * Reads buildid from cloud.properties loaded next to the CloudDriver class, keeping "??"
         * if loading fails or the key is missing. It appends the engine text after its first '(':
         * buildid "42" with "Engine 2.1 (build 7)" gives " (C42.build 7)". Without '(' indexOf
         * yields -1, so the whole engine text follows.
         */
        @Override
        protected String getProductVersionString(String engineVersion)
        {
                String forwardVersion = "??";
                try
                {
                    ResourceLoader resource =
                    new ResourceLoader( new CloudDriver().getClass(), "cloud.properties");
                    Properties version = resource.load();
                    forwardVersion = version.getProperty("buildid",
                            forwardVersion);
                } catch (BsonStringException ex)
                {
                    //ignore
                }/*end catch*/

                return " (C" + forwardVersion +  "."
                                + engineVersion.substring(
                                engineVersion.indexOf('(')+1);
        }/*end getProductVersionString*/

        abstract public String getSqlTypeName(int sqlType);

        //*****************************************************************
        // SQLException Handling
        //*****************************************************************

        /**
         * Turns a SqlEngineException into a SQLException
         */
        final SQLException toSQLException(SqlEngineException ex)
        {
                // The engine message becomes the single parameter of error 6001; the engine's
                // SQLState and error code are kept, and the engine exception is kept as cause.
                String[] params = new String[1];
                params[0] = ex.getMessage();
                String sqlState = ex.getSqlState();
                int errorCode = ex.getErrorCode();
                return super.exceptions.createException(6001, params, sqlState,
                                errorCode, ex);
        }/*end toSQLException*/

        /**
         * Turns a ResultError into a SQLException
         */
        final SQLException toSQLException(ResultError ex)
        {
                // Same mapping as for an engine exception, but with no cause attached.
                String[] param = new String[1];
                param[0] = ex.getMessage();
                String sqlState = ex.getSqlState();
                int errorCode = ex.getErrorCode();
                return super.exceptions.createException(6001, param,
                                sqlState, errorCode, null);
        }/*end toSQLException*/

        /**
         * Turns a SqlEngineExceptionChain into a chain of SQLExceptions
         */
        final SQLException toSQLExceptionChain(SqlEngineExceptionChain ex)
        {
                // Built from the last element backwards so each exception's next link points to
                // the one after it. For size 2, i=1 builds E1, i=0 builds E0 linked to E1, and the
                // outer exception is linked to E0, giving outer, E0, E1.
                SQLException savedException = null;
                for (int i = ex.size()-1; i >= 0; i--)
                {
                        SQLException exception = toSQLException(ex.get(i));
                        if (savedException != null)
                                exception.setNextException(savedException);
                        savedException = exception;
                }/*end for*/
                SQLException exception = toSQLException(ex);
                if (savedException != null)
                        exception.setNextException(savedException);
                return exception;
        }/*end toSQLExceptionChain*/


        /**
         * Adds the warnings reported by the engine
         * to the given warning list
         */
        final void addWarnings(BaseWarnings warnings)
        {
                // Each engine warning becomes a 6001 entry with its own message, SQLState and
                // code; a null array adds nothing.
                SqlEngineException[] arEx = null;
                arEx = engine.getWarnings();
                if (arEx != null)
                        for (int i = 0; i < arEx.length; i++)
                        {
                                warnings.add(6001, new String[]
                                           {arEx[i].getMessage()} , arEx[i].getSqlState(),
                                           arEx[i].getErrorCode());
                        }/*end for*/
        }/*end addWarnings*/

        /**
         * Returns null before the engine is opened and after close.
         */
        public SqlEngine getEngine()
        {
                return engine;
        }/*end getEngine*/

        //overrides BaseConnectionImpl
        @Override
        public BaseAttributeHandler createAttributeHandler(int resultSetType,
                        BaseResultSet resultSet)
        {

                // Codes 51 to 61 each get their own handler; other codes go to the base
                // implementation.
                switch (resultSetType)
                {

                case 51:
                        return new CloudAttributeHandler51(super.connection);

                case 52:
                        return new CloudAttributeHandler52(super.connection);

                case 53:
                        return new CloudAttributeHandler53(super.connection);

                case 54:
                        return new CloudAttributeHandler54(super.connection);

                case 55:
                        return new CloudAttributeHandler55(super.connection);

                case 56:
                        return new CloudAttributeHandler56(super.connection);

                case 57:
                        return new CloudAttributeHandler57(super.connection);

                case 58:
                        return new CloudAttributeHandler58(super.connection);

                case 59:
                        return new CloudAttributeHandler59(super.connection);

                case 60:
                        // Only this handler also receives the result set's statement, so resultSet
                        // must be non-null for code 60.
                        return new CloudAttributeHandler60(super.connection, resultSet.getStatement());

                case 61:
                        return new CloudAttributeHandler61(super.connection);
                default:
                        return super.createAttributeHandler(resultSetType, resultSet);
                }/*end switch*/
        }/*end createAttributeHandler*/


}//end CloudConnectionImpl
