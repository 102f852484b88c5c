/*
 * Describes the SQL side of the adapter for the generic metadata layer. Per-type facts such as
 * size, scale, precision, signedness and writability come from ColumnTypeTable, indexed by a type
 * number, while key and system column names depend on whether the connection maps system columns.
 * cacheMetaData asks a RightNowConnection to describe its objects and writes the result through
 * MetadataWriter into the cache store. createElement supplies RightNowMetaDataClass objects, whose
 * readAttributes parse attributes in NAMESPACE_URI. Static helpers build and split
 * namespace-qualified type names joined by SEPARATOR and sort namespaces into built-in and custom.
 * The static usedClassNames and reservedSchemas lists are shared with RightNowMetaDataClass, which
 * consults them when naming custom classes.
 */
package com.lanlaren.adapter.rightnow.metadata;

import com.ellefen.lanlaren.adapter.AdapterConnection;
import com.ellefen.lanlaren.adapter.metadata.MetaDataClassBase;
import com.ellefen.lanlaren.adapter.metadata.MetaDataItem;
import com.ellefen.lanlaren.adapter.metadata.MetaDataRequest;
import com.ellefen.lanlaren.adapter.metadata.MetaDataSource;
import com.ellefen.lanlaren.adapter.rightnow.RightNowAdapter;
import com.ellefen.lanlaren.adapter.rightnow.RightNowConnection;
import com.ellefen.lanlaren.adapter.rightnow.RightNowSettings;
import com.ellefen.lanlaren.adapter.rightnow.soap.DataType;
import com.ellefen.lanlaren.adapter.rightnow.soap.MetaDataAttribute;
import com.ellefen.lanlaren.adapter.rightnow.soap.MetaDataClass;
import com.ellefen.lanlaren.adapter.rightnow.soap.QualifiedTypeName;
import com.ellefen.lanlaren.error.AdapterException;
import com.ellefen.lanlaren.error.ErrorFactory;
import com.ellefen.lanlaren.sql.SqlStorage;
import com.ellefen.lanlaren.sql.lib.CacheStore;
import com.ellefen.lanlaren.sql.persist.PersistenceLog;
import com.ellefen.lanlaren.sql.store.DoubleCodec;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class RightNowDatabaseMetaData extends MetaDataSource {

	private static String revision = "$Revision: #9 $";

	// RightNow specific XML namespace for meta data
	public static final int ENGINE_LEVEL = 3;
	/**
	 * Namespace of every adapter-specific XML attribute read by RightNowMetaDataClass and
	 * RightNowMetaDataAttribute.
	 */
	public static final String NAMESPACE_URI = "http://datadirect.com/cloud/native/rightnow"; //$NON-NLS-1$
	public static final String ATTR_NAMESPACE = "namespace"; //$NON-NLS-1$
	public static final String ATTR_PRIMARY_OBJECT = "primaryObject"; //$NON-NLS-1$
	public static final String ATTR_METADATA_CLASSES = "metaDataClasses"; //$NON-NLS-1$
	public static final String ATTR_METADATA_ATTRIBUTES = "metaDataAtributes"; //$NON-NLS-1$
	/**
	 * Joins a custom namespace to a type name in getQualifiedName and is split on by
	 * stripNamespace, e.g. "urn:x" and "Foo" give "urn:x$Foo".
	 */
	public static final String SEPARATOR = "$"; //$NON-NLS-1$
	public static final String ATTR_CAN_RETRIEVE = "canRetrieve"; //$NON-NLS-1$
	public static final String ATTR_IS_DEPRECATED = "isDepricated"; //$NON-NLS-1$
	public static final String ATTR_MAX_LENGTH = "maxLength"; //$NON-NLS-1$
	public static final String ATTR_MAX_VALUE = "maxValue"; //$NON-NLS-1$
	public static final String ATTR_MIN_VALUE = "minValue"; //$NON-NLS-1$
	public static final String ATTR_PATTERN = "pattern"; //$NON-NLS-1$
	public static final String ATTR_USAGE_ON_CREATE = "usageOnCreate"; //$NON-NLS-1$
	public static final String ATTR_USAGE_ON_DESTROY = "usageOnDestroy"; //$NON-NLS-1$
	public static final String ATTR_USAGE_ON_GET = "usageOnGet"; //$NON-NLS-1$
	public static final String ATTR_USAGE_ON_UPDATE = "usageOnUpdate"; //$NON-NLS-1$
	public static final String ATTR_CUSTOM = "custom"; //$NON-NLS-1$
	public static final String ATTR_QUALIFIED = "qualified"; //$NON-NLS-1$
	/**
	 * Kept for cacheMetaData, which passes the custom object packages and the named-ID mapping
	 * flag from these settings to MetadataWriter.
	 */
	private RightNowSettings connectionInfo;

	/**
	 * Construct a new instance of the cloudMeta data class
	 * 
	 * @param adapter the RightNow adapter
	 * @param connectionInfo the connection settings
	 */
	public RightNowDatabaseMetaData(RightNowAdapter adapter, RightNowSettings connectionInfo) {
		this.connectionInfo = connectionInfo;
		// Fixed for the life of the instance; it decides between the SYS_ and ROWID column names
		// and the plain ones in getColumnForProperty and getKeyColumnName.
		useRowId = connectionInfo.getMapSystemColumnNames() == RightNowSettings.MAP_ENABLED;
	}

	@Override
	protected MetaDataClassBase createElement() {
		return new RightNowMetaDataClass(this);
	}

	@Override
	public int getTypeCount() {
		// This will alway return the number of data types supported by the
		// adapter
		return ColumnTypeTable.typeCount();
	}

	@Override
	public int getColumnSize(int dataType) {
		return ColumnTypeTable.columnSize(dataType);
	}

	@Override
	public String getTypeName(int dataType) {
		return ColumnTypeTable.typeName(dataType);
	}

	@Override
	public int getSqlType(int dataType) {
		return ColumnTypeTable.sqlType(dataType);
	}

	/**
	 * Unlike the methods above, these read the tables directly, so dataType must be a valid index
	 * into them or an array index exception is thrown.
	 */
	@Override
	public Integer getScale(int dataType) {
		return ColumnTypeTable.scaleTable[dataType];
	}

	@Override
	public Integer getMaxPrecision(int dataType) {
		return ColumnTypeTable.maxPrecisionTable[dataType];
	}

	@Override
	public String getRemarks(int dataType) {
		return null;
	}

	@Override
	public Boolean isSigned(int dataType) {
		return ColumnTypeTable.signedTable[dataType];
	}

	@Override
	public Boolean isCaseSensitive(int dataType) {
		// Only the numeric SQL types give a definite answer, FALSE; every other type returns null
		// rather than a value.
		switch (getSqlType(dataType)) {
		case Types.DECIMAL:
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.DOUBLE:
			return Boolean.FALSE;

		default:
			return null;
		}
	}

	@Override
	public Boolean isReadOnly(int dataType) {
		return ColumnTypeTable.readOnlyTable[dataType];
	}

	@Override
	public Boolean isWritable(int dataType) {
		return ColumnTypeTable.writableTable[dataType];
	}

	@Override
	public String getLabel(int dataType) {
		return getTypeName(dataType);
	}

	@Override
	public Integer getMinimumScale(int dataType) {
		// A minimum scale of 0 is given only to the numeric and timestamp types; all others get
		// null.
		switch (getSqlType(dataType)) {
		case Types.BIGINT:
		case Types.DECIMAL:
		case Types.INTEGER:
		case Types.DOUBLE:
		case Types.TIMESTAMP:
			return Integer.valueOf(0);

		default:
			return null;
		}
	}

	@Override
	public Integer getMaxScale(int dataType) {
		// Whole-number types and timestamps allow no fractional digits, while DECIMAL and DOUBLE
		// allow up to 18; any other type returns null.
		switch (getSqlType(dataType)) {
		case Types.BIGINT:
		case Types.INTEGER:
		case Types.TIMESTAMP:
			return Integer.valueOf(0);

		case Types.DECIMAL:
		case Types.DOUBLE:
			return Integer.valueOf(18);

		default:
			return null;
		}
	}

	@Override
	public Integer getRadix(int dataType) {
		switch (getSqlType(dataType)) {
		case Types.DECIMAL:
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.DOUBLE:
			// Numeric types get a radix built from 10 through DoubleCodec.encode, the same
			// encoding getColumnDisplaySize applies to its table value.
			return Integer.valueOf(DoubleCodec.encode(10));
		default:
			return null;
		}
	}

	@Override
	public Integer getColumnDisplaySize(int dataType) {
		return Integer.valueOf(DoubleCodec.encode(ColumnTypeTable.displaySizeTable[dataType]));
	}

	@Override
	public Integer getColumnLength(MetaDataItem item) {
		// For a RightNowMetaDataAttribute this is the ColumnTypeTable index computed from its type
		// name, not a java.sql.Types code, so it can index the tables here.
		int sqlType = item.getSqlType();
		// the length kind of the type selects where the column length comes from
		int lengthType = ColumnTypeTable.typeKindTable[sqlType];
		int columnLength = 0;
		// Kind 1 takes the item's maximum length, kind 2 its maximum digits and kind 3 the type's
		// fixed scale from scaleTable; any other kind leaves the length at 0.
		switch (lengthType) {
		case 1:
			columnLength = item.getMaxLength();
			break;
		case 2:
			columnLength = item.getMaxDigits();
			break;
		case 3:
			columnLength = ColumnTypeTable.scaleTable[sqlType];
			break;
		default:
			break;
		}
		return Integer.valueOf(columnLength);
	}

	@Override
	public Integer getPrecisionFor(MetaDataItem item) {
		// Keyed on the item's JDBC type rather than the table index; precision is reported only
		// for numeric and timestamp columns and is null otherwise.
		switch (item.getJdbcType()) {
		case Types.BIGINT:
		case Types.DECIMAL:
		case Types.INTEGER:
		case Types.DOUBLE:
		case Types.TIMESTAMP:
			return Integer.valueOf(item.getPrecision());

		default:
			return null;
		}
	}

	@Override
	public int getSupportedLevel() {
		return ENGINE_LEVEL;
	}

	/**
	 * Column names used when system columns are mapped (useRowId true); the plain names below are
	 * used otherwise.
	 */
	static final String ROWID_COLUMN = "ROWID"; //$NON-NLS-1$
	static final String SYS_LOOKUP_NAME_COLUMN = "SYS_LOOKUPNAME"; //$NON-NLS-1$
	static final String SYS_CREATED_TIME_COLUMN = "SYS_CREATEDTIME"; //$NON-NLS-1$
	static final String SYS_UPDATED_TIME_COLUMN = "SYS_UPDATEDTIME"; //$NON-NLS-1$
	static final String SYS_CREATED_BY_ACCOUNT_ID_COLUMN = "SYS_CREATEDBYACCOUNT_ID"; //$NON-NLS-1$
	static final String SYS_UPDATED_BY_ACCOUNT_ID_COLUMN = "SYS_UPDATEDBYACCOUNT_ID"; //$NON-NLS-1$

	static final String ID_COLUMN = "ID"; //$NON-NLS-1$
	static final String LOOKUP_NAME_COLUMN = "LOOKUPNAME"; //$NON-NLS-1$
	static final String CREATED_TIME_COLUMN = "CREATEDTIME"; //$NON-NLS-1$
	static final String UPDATED_TIME_COLUMN = "UPDATEDTIME"; //$NON-NLS-1$
	static final String CREATED_BY_ACCOUNT_ID_COLUMN = "CREATEDBYACCOUNT_ID"; //$NON-NLS-1$
	static final String UPDATED_BY_ACCOUNT_ID_COLUMN = "UPDATEDBYACCOUNT_ID"; //$NON-NLS-1$

	private static final String ID_ATTRIBUTE = "ID";

	/**
	 * Property paths as the service names them; each one is a key in both maps built below.
	 */
	static final String ID_PROPERTY = "ID"; //$NON-NLS-1$
	static final String LOOKUP_NAME_PROPERTY = "LookupName"; //$NON-NLS-1$
	static final String CREATED_TIME_PROPERTY = "CreatedTime"; //$NON-NLS-1$
	static final String UPDATED_TIME_PROPERTY = "UpdatedTime"; //$NON-NLS-1$
	static final String CREATED_BY_ACCOUNT_ID_PROPERTY = "CreatedByAccount.ID"; //$NON-NLS-1$
	static final String UPDATED_BY_ACCOUNT_ID_PROPERTY = "UpdatedByAccount.ID"; //$NON-NLS-1$

	public static final String CUSTOM_FIELDS_PREFIX = "CustomFields."; //$NON-NLS-1$
	/**
	 * Length of CUSTOM_FIELDS_PREFIX, which is 13 characters.
	 */
	protected static final int CUSTOM_FIELDS_PREFIX_LENGTH = CUSTOM_FIELDS_PREFIX.length();

	private boolean useRowId;
	/**
	 * Both maps hold the same six property keys and differ only in the column names they give, so
	 * isStandardProperty can test either one.
	 */
	private static final HashMap<String, String> propertyToColumn;
	private static final HashMap<String, String> propertyToSysColumn;

	static {
		propertyToColumn = new HashMap<String, String>();
		propertyToColumn.put(ID_PROPERTY, ID_COLUMN);
		propertyToColumn.put(LOOKUP_NAME_PROPERTY, LOOKUP_NAME_COLUMN);
		propertyToColumn.put(CREATED_TIME_PROPERTY, CREATED_TIME_COLUMN);
		propertyToColumn.put(UPDATED_TIME_PROPERTY, UPDATED_TIME_COLUMN);
		propertyToColumn.put(CREATED_BY_ACCOUNT_ID_PROPERTY, CREATED_BY_ACCOUNT_ID_COLUMN);
		propertyToColumn.put(UPDATED_BY_ACCOUNT_ID_PROPERTY, UPDATED_BY_ACCOUNT_ID_COLUMN);

		propertyToSysColumn = new HashMap<String, String>();
		propertyToSysColumn.put(ID_PROPERTY, ROWID_COLUMN);
		propertyToSysColumn.put(LOOKUP_NAME_PROPERTY, SYS_LOOKUP_NAME_COLUMN);
		propertyToSysColumn.put(CREATED_TIME_PROPERTY, SYS_CREATED_TIME_COLUMN);
		propertyToSysColumn.put(UPDATED_TIME_PROPERTY, SYS_UPDATED_TIME_COLUMN);
		propertyToSysColumn.put(CREATED_BY_ACCOUNT_ID_PROPERTY, SYS_CREATED_BY_ACCOUNT_ID_COLUMN);
		propertyToSysColumn.put(UPDATED_BY_ACCOUNT_ID_PROPERTY, SYS_UPDATED_BY_ACCOUNT_ID_COLUMN);
	}

	/**
	 * True for the six standard properties whichever column mapping the connection uses.
	 */
	final boolean isStandardProperty(String property) {
		return propertyToColumn.containsKey(property);
	}

	final String getColumnForProperty(String property) {
		// For example "ID" gives "ROWID" with useRowId and "ID" without, and "LookupName" gives
		// "SYS_LOOKUPNAME" or "LOOKUPNAME"; any non-standard property gives null.
		return (useRowId ? propertyToSysColumn : propertyToColumn).get(property);
	}

	// Return the name of the rowid column for this connectiion
	@Override
	public String getKeyColumnName() {
		return useRowId ? ROWID_COLUMN : ID_COLUMN;
	}

	/**
	 * Class names already taken, held statically and so shared by every instance in the process;
	 * RightNowMetaDataClass.uniqueClassName tests its candidates against it.
	 */
	final static ArrayList<String> usedClassNames = new ArrayList<String>();
	/**
	 * Names that uniqueClassName suffixes with _1, _2 and so on when they are already in
	 * usedClassNames.
	 */
	final static ArrayList<String> reservedSchemas = new ArrayList<String>();
	static {
		reservedSchemas.add("RIGHTNOW");
		reservedSchemas.add("PUBLIC");
		reservedSchemas.add("INFORMATION_SCHEMA");
	};

	static void registerUsedName(String className) {
		// A name is stored once however often it is registered, so the list holds no duplicates.
		if (!usedClassNames.contains(className))
			usedClassNames.add(className);
	}

	/**
	 * Returns true only when a fresh cache was written; a cache that is kept, or a null result
	 * from describeObjects, gives false without an error.
	 */
	@Override
	public boolean cacheMetaData(AdapterConnection connection, String persistTo, SqlStorage storage, boolean refresh,
			HashMap<String, Integer> options) throws AdapterException {
		// Use the connection to retrieve the metadata from the web-server
		boolean success = false;
		// The cast requires the connection to be a RightNowConnection.
		RightNowConnection RNconn = (RightNowConnection) connection;
		CacheStore store = storage.getCacheStore();

		OutputStream output = null;
		boolean exists = false;
		try {
			exists = store.exists(persistTo);
		} catch (IOException e1) {
			// A failed existence check is only logged; exists stays false, so the cache is rebuilt
			// and overwritten.
			PersistenceLog.logError(persistTo, e1);
		}
		try {
			// A non-null options map forces a rebuild just as refresh does: an existing cache with
			// refresh false but options given is still removed first.
			if (exists && (refresh || options != null)) {
				store.remove(persistTo);
				exists = false;
			}
			// The same set is passed to describeObjects and then to MetadataWriter.
			HashSet<String> typeNames = new HashSet<String>();
			List<MetaDataClass> metaDataClasses = null;
			if (!exists) {
				metaDataClasses = RNconn.describeObjects(typeNames);
			}
			if (metaDataClasses != null) {
				try {
					MetadataWriter metaDataWriter = new MetadataWriter(this, connectionInfo.getCustomObjectPackages(),
							typeNames, RNconn, connectionInfo.getMapCustomNamedIdFields());
					output = store.openOutput(persistTo);
					metaDataWriter.writeMetadata(metaDataClasses, output);
					output.close();
					// Clearing output after a successful close tells the finally block that the
					// write completed, so the file is kept.
					output = null;
					success = true;
				} finally {
					// Output is still set here only when opening succeeded but writing or closing
					// failed; the partial cache is removed so a later call rebuilds it.
					if (output != null) {
						output.close();
						store.remove(persistTo);
					}
				}
			}
		} catch (FileNotFoundException e) {
			// Both I/O failures are reported as CACHE_IO_ERROR with the cause attached.
			throw new AdapterException(e, ErrorFactory.getMessage(ErrorFactory.CACHE_IO_ERROR), ErrorFactory.CACHE_IO_ERROR);
		} catch (IOException e) {
			throw new AdapterException(e, ErrorFactory.getMessage(ErrorFactory.CACHE_IO_ERROR), ErrorFactory.CACHE_IO_ERROR);
		}
		return success;
	}

	@Override
	public String getApiVersion() {
		// Matches the v1_2 suffix of the built-in namespaces tested below.
		return "v1_2";
	};

	@Override
	public String getAdapterName() {
		return RightNowAdapter.buildId;
	}

	public int getSoapSqlType(MetaDataAttribute attribute) {
		return ColumnTypeTable.soapSqlType(attribute.getDataType(), attribute.getMaxLength());
	}

	public int getSoapBase64SqlType(MetaDataAttribute attribute) {
		// An OBJECT whose type name is base64Binary is treated as BASE_64_BINARY; every other data
		// type passes through unchanged.
		DataType dType = attribute.getDataType();
		if (dType == DataType.OBJECT) {
			if (attribute.getDataTypeName().equals("base64Binary")) {
				dType = DataType.BASE_64_BINARY;
			}
		}
		return ColumnTypeTable.soapSqlTypeOf(dType);
	}

	public static boolean isCustomNamespace(String namespace) {
		// All namespaces are custom except for those installed in the package
		return (namespace != null && (!namespace.equals("urn:base.ws.rightnow.com/v1_2")
				&& !namespace.equals("urn:generic.ws.rightnow.com/v1_2")
				&& !namespace.equals("urn:metadata.ws.rightnow.com/v1_2")
				&& !namespace.equals("urn:nullfields.ws.rightnow.com/v1_2")
				&& !namespace.equals("urn:objects.ws.rightnow.com/v1_2")));
	}

	/**
	 * Unlike isCustomNamespace, this and isBaseNamespace require a non-null namespace.
	 */
	public static boolean isObjectNamespace(String namespace) {
		return namespace.equals("urn:objects.ws.rightnow.com/v1_2");
	}

	public static boolean isBaseNamespace(String namespace) {
		return namespace.equals("urn:base.ws.rightnow.com/v1_2");
	}

	/**
	 * Built-in types keep their bare name, e.g. "Foo", while custom ones get their namespace
	 * prefixed, e.g. "urn:x$Foo".
	 */
	public static String getQualifiedName(QualifiedTypeName sqn) {
		String typeName = sqn.getTypeName();
		String namespace = sqn.getNamespace();
		if (isCustomNamespace(namespace)) {
			return namespace + SEPARATOR + typeName;
		} else {
			return typeName;
		}
	}

	public static String stripNamespace(String soapTypeName) {
		// Splits at the first SEPARATOR: "urn:x$Foo" gives "Foo", and a name with no separator is
		// returned as is.
		int ix = soapTypeName.indexOf(SEPARATOR);
		if (ix != -1) {
			return soapTypeName.substring(ix + 1);
		}
		return soapTypeName;
	}

	public static boolean isCustomFieldsElement(MetaDataAttribute mda) {
		// mda.getName() must be non-null, while a null type name simply fails the first test.
		return ("GenericObject".equals(mda.getDataTypeName()) && mda.getName().equals("CustomFields"));
	}

	public static MetaDataClass findSoapType(HashMap<String, MetaDataClass> soapTypeMap, String soapTypeName) {
		// Enum-style spellings of the named ID types are rewritten to the map's keys before
		// lookup; a null map gives null, and otherwise soapTypeName must be non-null.
		if (soapTypeMap != null) {
			if (soapTypeName.equals("NAMED_ID")) {
				soapTypeName = "NamedID";
			} else if (soapTypeName.equals("NAMED_ID_LIST")) {
				soapTypeName = "NamedIDList";
			}

			return soapTypeMap.get(soapTypeName);
		} else {
			return null;
		}
	}

	@Override
	public int getRefreshMode() {
		// Always 4, whatever value setRefreshMode was given.
		return 4;
	}

	@Override
	public void setRefreshMode(int refreshMode) throws AdapterException {
		// only refresh modes 0, 1 and 4 are supported
		switch (refreshMode) {
		case 0:
		case 1:
		case 4:
			break;
		default:
			// Any other value is rejected with INVALID_OPTION_VALUE naming REFRESH_MODE; an
			// accepted value is not stored in this class.
			throw ErrorFactory.createException(ErrorFactory.INVALID_OPTION_VALUE, new Object[] { "REFRESH_MODE" }); //$NON-NLS-1$;
		}
	}

	@Override
	public boolean isSelectable(MetaDataRequest request) throws AdapterException {
		// Only classes that are not custom and list at most one class name can be selected; the
		// cast requires metadata built through createElement.
		RightNowMetaDataClass mdc = (RightNowMetaDataClass) request.getMetaData();
		return !mdc.isCustom() && !mdc.hasMultipleClasses();
	}

	@Override
	public boolean supportsSavepoints() {
		return false;
	}

	@Override
	public boolean supportsMultipleResults() {
		return false;
	}

	@Override
	public boolean supportsGeneratedKeys() {
		return true;
	}
}
