/*
 * Connects the MongoDB back end to the generic adapter layer: it hands out shared settings objects
 * per session id and per profile, and creates the statement, metadata, result-set, factory,
 * schema-tool and type-info objects the layer asks for. Session and connection settings live in
 * static tables shared by every adapter instance. The objects returned by getSession and
 * getConnection are what newStatement and newMetadataQuery later cast back to their concrete
 * types. The build id is read once, when the class loads.
 */
package com.ellefen.mongodbcloud.adapter.mongodb;

import com.ellefen.jdbc.mongodb.MongoDBDriver;
import com.ellefen.mongodbcloud.adapter.AbstractAdapter;
import com.ellefen.mongodbcloud.adapter.AdapterContext;
import com.ellefen.mongodbcloud.adapter.AdapterEnvironment;
import com.ellefen.mongodbcloud.adapter.AdapterProperties;
import com.ellefen.mongodbcloud.adapter.FactoryBase;
import com.ellefen.mongodbcloud.adapter.PropertySet;
import com.ellefen.mongodbcloud.adapter.ResultSetBase;
import com.ellefen.mongodbcloud.adapter.metadata.MetaDataBase;
import com.ellefen.mongodbcloud.adapter.metadata.MetaDataResult;
import com.ellefen.mongodbcloud.adapter.metadata.MetaDataSource;
import com.ellefen.mongodbcloud.adapter.metadata.TypeInfoBase;
import com.ellefen.mongodbcloud.adapter.mongodb.schemainfo.NormalizedItem;
import com.ellefen.mongodbcloud.adapter.mongodb.schemainfo.SchemaNode;
import com.ellefen.mongodbcloud.adapter.schematool.ColumnInfo;
import com.ellefen.mongodbcloud.adapter.schematool.DatabaseInfo;
import com.ellefen.mongodbcloud.adapter.schematool.SchemaTool;
import com.ellefen.mongodbcloud.adapter.schematool.TableDef;
import com.ellefen.mongodbcloud.sql.SqlException;
import com.ellefen.mongodbcloud.sql.persist.SettingsStore;
import com.ellefen.mongodbutil.BsonStringException;
import com.ellefen.mongodbutil.ResourceLoader;

import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Logger;

public class MongoDbAdapter extends AbstractAdapter
{
    private static String revision = "$Revision: #4 $";
    
    public static final String PRODUCT_NAME = "MongoDB";
    
    /**
     * Set exactly once by the static block below, so it holds either the resource's "buildid"
     * value or the "????" fallback.
     */
    public static final String BUILD_ID;
        
    static
    {
        String buildId = "????";
        
        try
        {
            // The properties resource is located relative to the driver class; a
            // BsonStringException while loading leaves the fallback in place and does not stop the
            // class from loading.
            ResourceLoader r = new ResourceLoader (new MongoDBDriver().getClass(), "mongodb.properties");
            Properties p = r.load();
            buildId = p.getProperty("buildid", buildId);
        }
        catch (BsonStringException e)
        {
        }
        
        BUILD_ID = buildId;
    }
    
    /**
     * Static, so every MongoDbAdapter in the JVM shares these entries; an entry is created on
     * first lookup of its key and never removed here.
     */
    private static Hashtable<String,DriverProperties> connectionCache = new Hashtable<String, DriverProperties>();
    private static Hashtable<String,ConnectionSettings> sessionCache = new Hashtable<String, ConnectionSettings>();
    
    private final Logger logger;
    private final MongoDbErrors errors;
    
    /**
     * The route name only selects the logger; the error helper built from it is shared with every
     * session and connection settings object this adapter creates.
     */
    public MongoDbAdapter(String routeName)
    {
        this.logger = Logger.getLogger("datadirect.cloud.adapter." + routeName);
        this.errors = new MongoDbErrors(logger);
    }
    
    @Override
    public AdapterProperties getSession(String sessionId) throws SqlException
    {
        ConnectionSettings conn;
        
        // Hashtable rejects null keys, so a null id is folded into the empty-string key and all
        // null callers share one settings object.
        if (sessionId == null) 
        {
			sessionId = "";
        }

        conn = sessionCache.get(sessionId);
        
        if (conn == null)
        {
            conn = new ConnectionSettings(sessionId, errors);
            
            sessionCache.put(sessionId, conn);
        }
        
        return conn;
    }

    @Override
    public AdapterContext newStatement(AdapterEnvironment environment, AdapterProperties session, MetaDataSource resourceManager) throws SqlException
    {
        // The session must be the ConnectionSettings handed out by getSession; any other
        // AdapterProperties fails the cast with a ClassCastException.
        return new MongoDBSession(this, environment, (ConnectionSettings) session, resourceManager);
    }

    @Override
    public PropertySet getConnection(String profile) throws SqlException
    {
        DriverProperties props;
        
        if (profile == null) 
        {
			profile = "";
        }
        
        props = connectionCache.get(profile);
        
        if (props == null)
        {
            props = new DriverProperties(profile, errors);
            
            connectionCache.put(profile, props);
        }
        
        return props;
    }
    
    @Override
    public MetaDataBase newMetadataQuery(MetaDataSource resourceManager, PropertySet props) throws SqlException
    {
        // The props must be the DriverProperties from getConnection, for the same cast reason as
        // in newStatement.
        return new MongoDbMetaData(resourceManager, this, (DriverProperties) props);
    }

    @Override
    public ResultSetBase newResultSet(MetaDataResult resultSet) throws SqlException
    {
        return new MongoDbResultSet(resultSet);
    }

    @Override
    public FactoryBase newFactory() throws SqlException
    {
        return new MongoDbFactory();
    }

    public MongoDbErrors getErrors()
    {
        return errors;
    }

    @Override
    public DatabaseInfo newDatabaseInfo(String catName, boolean upperCase)
    {
    	return new DatabaseInfo(catName, null, upperCase);
    }
    
    @Override
    public TableDef newTableDef(String tableName, DatabaseInfo database, SchemaTool tool, boolean virtualItem)
    {
    	return new NormalizedItem(tableName, database, tool, virtualItem);
    }

    @Override
    public ColumnInfo newColumnInfo(String name, String originalName, boolean upperCase) throws SqlException
    {
    	return new SchemaNode(name, originalName, upperCase);
    }
    
    @Override
    public boolean supportsSchemas() {
    	return true;
    }
    
    @Override
    public TypeInfoBase newTypeInfo() {
    	return new IdentifierMapper();		
    }
    
    @Override
    public void configure(SettingsStore settings)
    {
    	// The base configuration runs first, so the pad-space setting below overrides whatever it
    	// set.
    	super.configure(settings);
    	
        settings.set("sql.pad_space", false);
        
        // Only a missing value is filled in; a value already stored in the settings is kept as it
        // is.
        if (settings.get("clouddisablefeatures") == null) {
        	settings.set("clouddisablefeatures", 119);
        }
    }
}
