package com.ellefen.mongodbcloud.adapter.mongodb;

import com.ellefen.mongodbcloud.adapter.AdapterProperties;
import com.ellefen.mongodbcloud.adapter.ErrorFactory;
import com.ellefen.mongodbcloud.sql.AdapterSQLException;

import java.util.HashMap;

/**
 * The settings of one session, parsed from its "key=value;" string: where the server is, who logs
 * in, and how the socket and the queries behave. Keys (lower case) and defaults:
 * <pre>
 *   servername localhost, portnumber 27017, databasename "", user "", password "",
 *   readpreference primary (none, primary, primaryPreferred, secondary, secondaryPreferred),
 *   encryptionmethod noEncryption (ssl for TLS), validateservercertificate true, keystore,
 *   keystorepassword, keypassword, truststore, truststorepassword, hostnameincertificate "",
 *   tcpsocketlinger -1 (off), nativefetchsize 0 (server's batch size),
 *   whereclausehandlingmode 1 (0 pushes no filter down; see MongoDbExpressionGenerator modes)
 * </pre>
 */
public class ConnectionSettings extends AdapterProperties {
    static final HashMap<String, String> propertyDefaults = new HashMap<String, String>();

    static final String[] KEYS = { "servername", "portnumber", "databasename", "user", "password", "readpreference",
            "encryptionmethod", "validateservercertificate", "keystore", "keystorepassword", "keypassword",
            "truststore", "truststorepassword", "hostnameincertificate", "tcpsocketlinger", "nativefetchsize",
            "whereclausehandlingmode" };

    static {
        registerBaseProperties(propertyDefaults);
        for (String key : KEYS) {
            registerProperty(propertyDefaults, key);
        }
    }

    private String serverName;
    private int port;
    private String databaseName;
    private String userId;
    private String password;
    private String readPreference;
    private String encryptionMethod;
    private boolean validateServerCertificate;
    private String keyStore;
    private String keyStorePassword;
    private String keyPassword;
    private String trustStore;
    private String trustStorePassword;
    private String hostnameInCertificate;
    private int tcpSocketLinger;
    private int nativeFetchSize;
    private int whereClauseHandlingMode;

    public ConnectionSettings(String sessionId, ErrorFactory errors) throws AdapterSQLException {
        super(propertyDefaults, sessionId, errors);
        loadSettings();
    }

    @Override
    protected void loadSettings() throws AdapterSQLException {
        super.loadSettings();
        serverName = getStringProperty("servername", "localhost");
        port = getIntProperty("portnumber", 27017);
        databaseName = getStringProperty("databasename", "");
        userId = getStringProperty("user", "");
        password = getStringProperty("password", "");
        readPreference = getStringProperty("readpreference", "primary");
        encryptionMethod = getStringProperty("encryptionmethod", "noEncryption");
        validateServerCertificate = Boolean.parseBoolean(getStringProperty("validateservercertificate", "true"));
        keyStore = getStringProperty("keystore", "");
        keyStorePassword = getStringProperty("keystorepassword", "");
        keyPassword = getStringProperty("keypassword", "");
        trustStore = getStringProperty("truststore", "");
        trustStorePassword = getStringProperty("truststorepassword", "");
        hostnameInCertificate = getStringProperty("hostnameincertificate", "");
        tcpSocketLinger = getIntProperty("tcpsocketlinger", -1);
        nativeFetchSize = getIntProperty("nativefetchsize", 0);
        whereClauseHandlingMode = getIntProperty("whereclausehandlingmode", 1);
    }

    /** The settings for the log; the passwords are not shown. */
    public String describe() {
        return "servername=" + serverName + ";portnumber=" + port + ";databasename=" + databaseName + ";user=" + userId
                + ";readpreference=" + readPreference + ";encryptionmethod=" + encryptionMethod
                + ";nativefetchsize=" + nativeFetchSize + ";whereclausehandlingmode=" + whereClauseHandlingMode + ";";
    }

    public String getServerName() {
        return serverName;
    }

    public int getPort() {
        return port;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    /** Takes the spelling the server uses for the login database. */
    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getUserId() {
        return userId;
    }

    public String getPassword() {
        return password;
    }

    /** Whether credentials are sent at login: only when a password is given. */
    public boolean hasPassword() {
        return !password.isEmpty();
    }

    public String getReadPreference() {
        return readPreference;
    }

    public String getEncryptionMethod() {
        return encryptionMethod;
    }

    public void setEncryptionMethod(String encryptionMethod) {
        this.encryptionMethod = encryptionMethod;
    }

    public boolean isValidateServerCertificate() {
        return validateServerCertificate;
    }

    public String getKeyStore() {
        return keyStore;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public String getKeyPassword() {
        return keyPassword;
    }

    public String getTrustStore() {
        return trustStore;
    }

    public String getTrustStorePassword() {
        return trustStorePassword;
    }

    public String getHostnameInCertificate() {
        return hostnameInCertificate;
    }

    public int getTcpSocketLinger() {
        return tcpSocketLinger;
    }

    /** numberToReturn of finds and getMores; 0 lets the server choose. */
    public int getNativeFetchSize() {
        return nativeFetchSize;
    }

    /** The filter generator's mode; 0 disables the pushdown of WHERE. */
    public int getWhereClauseHandlingMode() {
        return whereClauseHandlingMode;
    }
}
