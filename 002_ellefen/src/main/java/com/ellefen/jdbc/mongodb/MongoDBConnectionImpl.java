/*
 * Builds a MongoDB connection on top of the cloud connection. It registers the adapter's extra
 * driver properties. On open, it turns host, port, database, credentials and those properties into
 * one adapter connection string in connectionProperties, names the adapter class, adds a schema
 * map when one is set and then writes the persistence properties. The closed and read-only states
 * are read from the engine, and SQL type names come from SqlTypes.
 */
package com.ellefen.jdbc.mongodb;

import com.ellefen.jdbc.mongodbbase.BaseDriverProperties;
import com.ellefen.jdbc.mongodbcloud.CloudConnectionImpl;
import com.ellefen.mongodbcloud.adapter.mongodb.MongoDbAdapter;
import com.ellefen.mongodbcloud.sql.types.SqlTypes;

import java.sql.SQLException;

/**
 * The MongoDB connection: the adapter connection string holds the server, database, user and
 * password and the adapter's own properties.
 */
public class MongoDBConnectionImpl extends CloudConnectionImpl
{
    /** The adapter's properties, as the connection takes them (the adapter reads them in lower case). */
    private static final String[][] ADAPTER_PROPERTIES = {
        { "columnDiscoverySampleSize", "Documents sampled per collection to find its columns", "1000" },
        { "defaultVarcharSize", "Size of a VARCHAR column: a multiplier of the longest value (1.5x) or a length", "1.5x" },
        { "minVarcharSize", "Smallest VARCHAR size", "255" },
        { "maxVarcharSize", "Largest VARCHAR size", "4000" },
        { "leadingUnderscoreReplacement", "Replaces a leading underscore of a field name", "_" },
        { "schemaFormat", "normalizeAll: arrays and sub-documents as child tables; flatten", "normalizeAll" },
        { "sampleSet", "Databases to read the schema of", "" },
        { "readPreference", "none, primary, primaryPreferred, secondary or secondaryPreferred", "primary" },
        { "encryptionMethod", "noEncryption or ssl", "noEncryption" },
        { "validateServerCertificate", "Whether the server certificate is checked", "true" },
        { "trustStore", "Trust store of the TLS connection", "" },
        { "trustStorePassword", "Password of the trust store", "" },
        { "keyStore", "Key store of the TLS connection", "" },
        { "keyStorePassword", "Password of the key store", "" },
        { "keyPassword", "Password of the key", "" },
        { "hostNameInCertificate", "Host name the server certificate must name", "" },
        { "whereClauseHandlingMode", "How WHERE values are sent: 0 not at all, 1 as the column's type", "1" },
        { "nativeFetchSize", "Documents per batch; 0 for the server's", "0" },
    };

    @Override
    protected void registerProperties(BaseDriverProperties properties)
    {
        // The base properties are registered first; each adapter row then adds its name,
        // description and default.
        super.registerProperties(properties);
        for (String[] property : ADAPTER_PROPERTIES)
            properties.add(property[0], property[1], property[2], null, false);
    }

    @Override
    protected void openConnection(String host, String port) throws SQLException
    {
        connection.productName = MongoDbAdapter.PRODUCT_NAME;
        url = "jdbc:ellefen:mongodb://" + host + (null == port ? "" : ":" + port);
        StringBuilder connectionString = new StringBuilder();
        appendProperty(connectionString, "servername", host);
        appendProperty(connectionString, "portnumber", port);
        appendProperty(connectionString, "databasename", connectionProperties.get("databaseName"));
        appendProperty(connectionString, "user", connectionProperties.get("user"));
        appendProperty(connectionString, "password", connectionProperties.get("password"));
        // Each value is read under its camelCase name but written under the lower-cased one, so
        // columnDiscoverySampleSize becomes columndiscoverysamplesize.
        for (String[] property : ADAPTER_PROPERTIES)
            appendProperty(connectionString, property[0].toLowerCase(), connectionProperties.get(property[0]));
        // The adapter is named as the product name, a colon and the adapter's class name.
        connectionProperties.put("cloudAdapter", MongoDbAdapter.PRODUCT_NAME + ":" + MongoDbAdapter.class.getName());
        connectionProperties.put("cloudconnectionstring", connectionString.toString());
        // A cloudschemamap entry is added only when the schema map setting is non-null and
        // non-empty; its value is resolved from the database name.
        String schemaMap = getSchemaMapValue(connectionProperties);
        if (null != schemaMap && !schemaMap.isEmpty())
            connectionProperties.put("cloudschemamap", resolveSchemaFile(null, connectionProperties.get("databaseName")));
        // Runs last, once the cloud adapter, the connection string and any schema map are already
        // in connectionProperties.
        writePersistenceProperties();
    }

    @Override
    public String getSqlTypeName(int sqlType)
    {
        return SqlTypes.nameOf(sqlType);
    }

    @Override
    public boolean isClosed() throws SQLException
    {
        // A connection counts as closed exactly when it has no engine.
        return null == getEngine();
    }

    @Override
    public boolean isReadOnly() throws SQLException
    {
        // With no engine this answers false instead of calling isReadOnly on null.
        return null != getEngine() && getEngine().isReadOnly();
    }
}
