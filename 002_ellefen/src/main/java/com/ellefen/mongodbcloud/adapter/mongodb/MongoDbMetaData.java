package com.ellefen.mongodbcloud.adapter.mongodb;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import com.ellefen.mongodbcloud.adapter.AdapterContext;
import com.ellefen.mongodbcloud.adapter.metadata.ColumnDef;
import com.ellefen.mongodbcloud.adapter.metadata.MetaDataBase;
import com.ellefen.mongodbcloud.adapter.metadata.MetaDataSource;
import com.ellefen.mongodbcloud.adapter.metadata.TableList;
import com.ellefen.mongodbcloud.adapter.schematool.DatabaseInfo;
import com.ellefen.mongodbcloud.adapter.schematool.TableDef;
import com.ellefen.mongodbcloud.sql.DriverException;
import com.ellefen.mongodbcloud.sql.map.TypeMapper;
import com.ellefen.mongodbcloud.sql.types.DataType;
import com.ellefen.mongodbcloud.sql.types.TypeGroup;

import java.sql.Types;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/** MongoDB specific handling of the metadata of adapters.
 * <p>
 * Schema rules given as schema definitions are applied to the
 * existing schema after the native metadata has been built.
 */
public class MongoDbMetaData extends MetaDataBase
{
    /** Checked in revision */
    private static String revision = "$Revision: #10 $";

    /** Size of the mongodb implied nesting */
    public static final int nestingDepth = 2;

    /** The Xml full xml namespace associated with this for metadata
     */
    public static final String namespaceUri = "http://vendor.example/cloud/native/mongodb";
    
    /** The printed namespace prefix associated with this URI for the metadata */
    public static final String namespacePrefix = "m";
    
    /** The database key used in a native construct */
    public static final String databaseKey = "database";
    /** The can retrieve key used in a native construct */
    public static final String canRetrieveKey = "canRetrieve";
    /** The name key used in a native construct */
    public static final String nameKey = "name";
    /** The parent field key used in a native construct */
    public static final String parentFieldKey = "parentField";
    
    /** The adapter this metadata belongs to */
    MongoDbAdapter config;

    /** The filter on our retrieval */
    private DriverProperties filter;
    
    /** The list of schema extracted from prior retrievals */
    ArrayList<DatabaseInfo> schemas; // Schemas seen in mongodb database
    
    /** Level ID for schema enclosing tables */
    static final int levelSchema = 1;
    /** Level ID for schema enclosing columns */
    static final int levelTable = 2;
    /** Level ID for columns */
    static final int levelColumn = 3;
    
    /** Text type group for Views about text stuff */
    static final TypeGroup textGroup = TypeGroup.create();
    static {
        // The flag is what tells the two groups apart: charGroup (true) is used only for code 1,
        // and textGroup (false) for the other string-like codes.
        textGroup.setFixedLength(false);
    }
    static final TypeGroup charGroup = TypeGroup.create();
    static {
        charGroup.setFixedLength(true);
    }

    private String catalog = null;

    /** The id column name for columns in MongoDB generated MetaData. */
    public static final String idField = "_id";

    /**
     * @param mgr the metadata source
     * @param adapter the adapter
     * @param filter the native properties
     */
    public MongoDbMetaData(MetaDataSource mgr,
        MongoDbAdapter adapter, DriverProperties filter)
    {
        // The filter is kept only so getFilter can hand it back; this class does not consult it.
        super(mgr);
        config = adapter;
        this.filter = filter;
    }

    @Override
    protected void writeNamespace(XMLStreamWriter out) throws XMLStreamException {
        out.writeNamespace(namespacePrefix, namespaceUri);
    }
    
    /**Get the native properties
     * @return the native properties used to initiate this instance
     */
    public DriverProperties getFilter() {
        return filter;
    }
    
    @Override
    protected TableList newTableList()
    {
        return new MongoDBMetaPackage(this);
    }


    @Override
    public int getAttributeCount() {
        return MongoDBDataType.values().length;
    }


    @Override
    public String getAttributeName(int attr) {
        return MongoDBDataType.values()[attr].getNativeName();
    }


    @Override
    public int getDataTypeCount() {
        return MongoDbType.values().length;
    }

    /**
     * The type number is the enum index plus one, so index 0 gives 1 (STRING_CHAR, whose code is
     * also 1). The getters below undo this, and a number of 0 or above the type count throws
     * ArrayIndexOutOfBoundsException.
     */
    @Override
    public int getDataTypeNumber(int datatype) {
        // type in this is an index, but number must be 1+ index
        return datatype + 1;
    }

    @Override
    public String getTypeName(int datatype) {
        // caller uses type number, which runs 1 larger
        return MongoDbType.values()[datatype - 1].typeName;
    }

    @Override
    public int getSqlType(int datatype) {
        return MongoDbType.values()[datatype - 1].sqlType;
    }

    @Override
    public Integer getMaxLength(int datatype) {
        return MongoDbType.values()[datatype - 1].maxLength;
    }

    @Override
    public Integer getMinScale(int datatype) {
        return MongoDbType.values()[datatype - 1].minScale;
    }

    @Override
    public String getLiteralPrefix(int datatype) {
        return null;
    }

    @Override
    public Boolean isCaseSensitive(int datatype) {
        return MongoDbType.values()[datatype - 1].caseSensitive;
    }

    @Override
    public Boolean isSigned(int datatype) {
        return MongoDbType.values()[datatype - 1].signed;
    }

    @Override
    public Boolean isAutoIncrement(int datatype) {
        return Boolean.FALSE;
    }

    @Override
    public Boolean isCurrency(int datatype) {
        return MongoDbType.values()[datatype - 1].currency;
    }

    @Override
    public String getLocalTypeName(int datatype) {
        return MongoDbType.values()[datatype - 1].typeName;
    }

    @Override
    public Integer getMaxScale(int datatype) {
        // The maximum scale is decimalDigits. It is null for string, binary and boolean types,
        // which never set it, and 3 for DATE.
        return MongoDbType.values()[datatype - 1].decimalDigits;
    }

    @Override
    public Integer getScale(int datatype) {
        return MongoDbType.values()[datatype - 1].scale;
    }

    @Override
    public Integer getRadix(int datatype) {
        return MongoDbType.values()[datatype - 1].radix;
    }

    @Override
    public Integer getSqlTypeCode(int datatype) {
        return MongoDbType.values()[datatype - 1].category;
    }

    /**
     * Rank 3 returns the type's fixed maximum without passing through TypeMapper, e.g. DOUBLE
     * gives 15 and OBJECT gives 16777204. An unrecognised rank maps a length of 0.
     */
    @Override
    public Integer getColumnSize(ColumnDef column) {
        int datatype = column.getDataTypeNumber();
        int length = 0;
        // rank 1 fields use byteLength, rank 2 fields use charLength;
        // rank 3 fields just use the maximum length of this dataType
        switch(MongoDbType.values()[datatype - 1].rank) {
        case 1:
            length = column.getByteLength();
            break;
        case 2:
            length = column.getCharLength();
            break;
        case 3:
            return MongoDbType.values()[datatype - 1].maxLength;
        default:
            break;
        }

        return TypeMapper.map(length);
    }

    @Override
    public Integer getColumnPrecision(ColumnDef column) {
        // numeric and date type codes have a precision
        switch (column.getTypeCode()) {
        case Types.DECIMAL:
        case Types.INTEGER:
        case Types.DOUBLE:
        case DataType.BIGINT:
        case Types.TIMESTAMP:
            return TypeMapper.map(column.getPrecision());
        default:
            return null;
        }
    }

    @Override
    public int getIdKind() {
        return 2;
    }
    
    /** The id column name for columns in MongoDB generated MetaData.
     * @return {@value #idField}
     */
    @Override
    public String getIdColumnName() {
        return idField;
    }

    /**
     * Set the metadata catalog name
     * @param name the string to set as the catalog name
     * 
     */
    public void setCatalog(String name)
    {
        catalog = name;
    }

    /**Get the current catalog name.
     * @return current catalog name
     */
    @Override
    public String getCatalog()
    {
        return catalog;
    }

    /** Builds the native metadata for the given caller.
     * @param caller The caller
     */
    @Override
    protected void initialize(AdapterContext caller)
    {
        initializeNativeMetaData(caller, false);
    }

    @Override
    protected void initializeNativeMetaData(AdapterContext caller,
        boolean testMode) {
        // The caller must be a MongoDBSession, otherwise this cast throws ClassCastException.
        MongoDBSession session = (MongoDBSession) caller;
        Logger logger = session.getLogger();
        if (logger.isLoggable(Level.FINER))
        {
            logger.logp(Level.FINER, logger.getName(),
                "MongoDBMetaData.initializeNativeMetaData",
                "DISC: native file not found; building one.");
        }

        ArrayList<DatabaseInfo> schemaList = session.getDatabases();

        // The list is reused and cleared, so repeated initialization does not accumulate schemas
        // from earlier runs.
        if (null == schemas)
            schemas = new ArrayList<DatabaseInfo>();
        else
            schemas.clear();

        ArrayList<TableDef> emptyTables = new ArrayList<TableDef>();
        if (null != schemaList){
            for (DatabaseInfo schema:schemaList){
                ArrayList<TableDef> tables = null;
                try
                {
                    tables = schema.getTables();
                    // A schema is kept only once its table list has been read. An authorization
                    // failure skips it silently, while any other DriverException propagates and
                    // leaves schemas partly filled.
                    schemas.add(schema); // we have something to work with, so keep it
                    if (logger.isLoggable(Level.FINER))
                    {
                        logger.logp(Level.FINER, logger.getName(),
                            "MongoDBMetaData.initializeNativeMetaData",
                            "DISC: retrieved table list for schema: " + schema.getName());
                    }
                } catch (DriverException e) {
                    if (MongoDbErrors.isAuthorizationError(e.toString())) {
                        // ignore error if we can't access schema
                        if (logger.isLoggable(Level.FINER))
                        {
                            logger.logp(Level.FINER, logger.getName(),
                                "MongoDBMetaData.initializeNativeMetaData",
                                "DISC: not authorized to retrieve table list for schema: " + schema.getName());
                        }
                    } else {
                        if (logger.isLoggable(Level.FINER))
                        {
                            logger.logp(Level.FINER, logger.getName(),
                                "MongoDBMetaData.initializeNativeMetaData",
                                "DISC: error getting table list for schema: " + schema.getName(),
                                e);
                        }
                       throw e;
                    }
                }

                // tables stays null when the table list could not be read for lack of
                // authorization.
                if (null != tables){ // have something to return, eliminate empty tables
                    for (TableDef table:tables){
                        
                        ArrayList<?> columns = null;
                            try
                            {
                                columns = table.getColumns();
                                if (logger.isLoggable(Level.FINER))
                                {
                                    logger.logp(Level.FINER, logger.getName(),
                                        "MongoDBMetaData.initializeNativeMetaData",
                                        "DISC: retrieved column list for table: " + schema.getName() + "." + table.getName());
                                }
                            } catch (DriverException e) {
                                if(MongoDbErrors.isAuthorizationError(e.toString())) {
                                    // ignore error if we can't access table
                                    if (logger.isLoggable(Level.FINER))
                                        {logger.logp(Level.FINER, logger.getName(),
                                            "MongoDBMetaData.initializeNativeMetaData",
                                            "DISC: not authorized to retrieve column list for table: " +
                                            schema.getName() + "." + table.getName());
                                        }
                                } else {
                                    if (logger.isLoggable(Level.FINER))
                                    {
                                        logger.logp(Level.FINER, logger.getName(),
                                            "MongoDBMetaData.initializeNativeMetaData",
                                            "DISC: error retrieving column list for table: " +
                                            schema.getName() + "." + table.getName(), e);
                                    }
                                    throw e;
                                }
                            }
                            // Only a column list that was actually read and is empty marks a table
                            // for removal. A table whose columns were unreadable (null) is kept.
                            if (null != columns && columns.isEmpty()) {
                                if (logger.isLoggable(Level.FINER))
                                {
                                    logger.logp(Level.FINER,
                                        logger.getName(),
                                        "MongoDBMetaData.initializeNativeMetaData",
                                        "DISC: empty table found; removing from native table list: "
                                        + schema.getName() + '.' + table.getName());
                                }
                                // In test mode empty tables are logged but stay in the list.
                                if (!testMode) {
                                    emptyTables.add(table);
                                }
                            }
                        }

                    // Removal waits until after the loop because removing from tables while
                    // iterating it would throw ConcurrentModificationException.
                    tables.removeAll(emptyTables); // drop the empty tables
                }

                // emptyTables is cleared per schema, so tables marked in one schema are never removed
                // from the next.
                emptyTables.clear(); // reuse
            }
        }
        initTables(session, schemas);
    }
    /**
     * Initializes the tables from the given schemas that have a table list.
     */ 
    public void initTables(MongoDBSession session, ArrayList<DatabaseInfo> schemas)
    {
        int cnt = schemas.size();
        ArrayList<TableList> tabList = new ArrayList<TableList>(cnt);
        for (int i = 0; i < cnt; ++i)
        {
            DatabaseInfo schema = schemas.get(i);            
            // Schemas without a table list get no package. tabList keeps the order of schemas.
            if (schema.getTables() != null)
            {
                MongoDBMetaPackage table = new MongoDBMetaPackage(this);
                table.applyPackageDef(schema);
                tabList.add(table);
            }
        }

        setTables(tabList);
    }

    @Override
    public String getProductName() {
        return MongoDbAdapter.BUILD_ID;
    }

    @Override
    protected void applyConfigRules(ArrayList<DatabaseInfo> schemas) throws DriverException {
        //apply added schema rules
        Logger logger = Logger.getLogger("datadirect.cloud.adapter.MongoDB");
        boolean hasDebug = logger.isLoggable(Level.FINEST);
        // Null schemas means there are no rules to apply.
        if (null == schemas) return;
        for (DatabaseInfo db:schemas)
        {
            
            //find matching schema
            MongoDBMetaPackage table = (MongoDBMetaPackage) getTable(db.getName());
            // Rules for a schema absent from the built metadata are skipped, not treated as an
            // error.
            if (table != null) // just skip if not in metadata
            {
                if (hasDebug)
                {
                    logger.logp(Level.FINEST, logger.getName(), "MongoDBMetaData.applyConfigRules", "SCHEMADEF: Applying additional rules for " + db.getName());
                }
                table.applyConfigRules(db, logger);
            } else {
                if (hasDebug)
                {
                    logger.logp(Level.FINEST, logger.getName(), "MongoDBMetaData.applyConfigRules", "SCHEMADEF: Skipping rules for " + db.getName() + ": no matching schema");
                }
            }
        }
    }
}
