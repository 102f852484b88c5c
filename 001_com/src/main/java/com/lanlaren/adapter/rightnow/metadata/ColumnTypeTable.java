package com.lanlaren.adapter.rightnow.metadata;

import com.ellefen.lanlaren.adapter.rightnow.Base64Codec;
import com.ellefen.lanlaren.adapter.rightnow.BooleanHandler;
import com.ellefen.lanlaren.adapter.rightnow.DateHandler;
import com.ellefen.lanlaren.adapter.rightnow.DateTimeHandler;
import com.ellefen.lanlaren.adapter.rightnow.IntegerHandler;
import com.ellefen.lanlaren.adapter.rightnow.LongHandler;
import com.ellefen.lanlaren.adapter.rightnow.RightNowValueHandler;
import com.ellefen.lanlaren.adapter.rightnow.StringValueHandler;
import com.ellefen.lanlaren.adapter.rightnow.soap.DataType;
import com.ellefen.lanlaren.adapter.rightnow.soap.MetaDataAttribute;
import com.ellefen.lanlaren.adapter.rightnow.soap.MetaDataClass;

import java.sql.Types;

/**
 * The adapter's column types, indexed by type code. The code is what the metadata cache stores as
 * nativeType (by name) and what the type queries of RightNowDatabaseMetaData take. Codes with no
 * type have a null name.
 */
public final class ColumnTypeTable {

	public static final int BASE_64_BINARY = 0;
	public static final int OBJECT_LIST = 1;
	public static final int BOOLEAN = 2;
	public static final int DATE = 3;
	public static final int DATETIME = 4;
	public static final int DECIMAL = 5;
	public static final int INTEGER = 6;
	public static final int LONG = 7;
	public static final int ID = 9;
	public static final int NAMED_ID_LIST = 13;
	public static final int NAMED_ID_DELTA_LIST = 14;
	public static final int NAMED_ID_HIERARCHY_LIST = 15;
	public static final int NAMED_ID = 17;
	public static final int NAMED_ID_HIERARCHY = 19;
	public static final int OBJECT = 20;
	public static final int STRING = 22;
	public static final int LONGTEXT = 24;

	/** STRING attributes longer than this are LONGTEXT columns. */
	static final int MAX_STRING_LENGTH = 4000;
	static final int MAX_TEXT_LENGTH = 1048576;

	private static final int COUNT = 25;
	private static final String[] names = new String[COUNT];
	private static final int[] sqlTypes = new int[COUNT];
	private static final int[] columnSizes = new int[COUNT];
	private static final DataType[] dataTypes = new DataType[COUNT];
	public static final Integer[] scaleTable = new Integer[COUNT];
	public static final Integer[] maxPrecisionTable = new Integer[COUNT];
	public static final Boolean[] signedTable = new Boolean[COUNT];
	public static final Boolean[] readOnlyTable = new Boolean[COUNT];
	public static final Boolean[] writableTable = new Boolean[COUNT];
	public static final int[] displaySizeTable = new int[COUNT];
	/** Where a column's length comes from: 1 its max length, 2 its digits, 3 scaleTable. */
	public static final int[] typeKindTable = new int[COUNT];

	static {
		// code, data type, SQL type, column size, display size, length kind, signed
		row(OBJECT, DataType.OBJECT, Types.OTHER, 0, 0, 0, null);
		row(OBJECT_LIST, DataType.OBJECT_LIST, Types.OTHER, 0, 0, 0, null);
		row(BOOLEAN, DataType.BOOLEAN, Types.BOOLEAN, 1, 5, 3, null);
		row(DATE, DataType.DATE, Types.DATE, 10, 10, 3, null);
		row(DATETIME, DataType.DATETIME, Types.TIMESTAMP, 19, 19, 3, null);
		row(DECIMAL, DataType.BASIC_EXGEN_D, Types.DECIMAL, 38, 40, 2, Boolean.TRUE);
		row(INTEGER, DataType.BASIC_INTEGER, Types.INTEGER, 10, 11, 2, Boolean.TRUE);
		row(LONG, DataType.BASIC_S_N_64, Types.BIGINT, 19, 20, 2, Boolean.TRUE);
		row(8, DataType.BASIC_EXGEN_4, Types.OTHER, 0, 0, 0, null);
		row(ID, DataType.BASIC_ULONG, Types.BIGINT, 19, 20, 2, Boolean.FALSE);
		row(10, DataType.BASIC_S_N_1, Types.OTHER, 0, 0, 0, null);
		row(11, DataType.BASIC_S_N_32, Types.OTHER, 0, 0, 0, null);
		row(12, DataType.BASIC_S_N_U, Types.OTHER, 0, 0, 0, null);
		row(NAMED_ID_LIST, DataType.NAMED_ID_LIST, Types.OTHER, 0, 0, 0, null);
		row(NAMED_ID_DELTA_LIST, DataType.NAMED_ID_DELTA_LIST, Types.OTHER, 0, 0, 0, null);
		row(NAMED_ID_HIERARCHY_LIST, DataType.NAMED_ID_HIERARCHY_LIST, Types.OTHER, 0, 0, 0, null);
		row(NAMED_ID, DataType.NAMED_ID, Types.OTHER, 0, 0, 0, null);
		row(NAMED_ID_HIERARCHY, DataType.NAMED_ID_HIERARCHY, Types.OTHER, 0, 0, 0, null);
		row(BASE_64_BINARY, DataType.BASE_64_BINARY, Types.LONGVARBINARY, MAX_TEXT_LENGTH, 2 * MAX_TEXT_LENGTH, 1, null);
		row(STRING, DataType.STRING, Types.VARCHAR, MAX_STRING_LENGTH, MAX_STRING_LENGTH, 1, null);
		row(LONGTEXT, null, Types.LONGVARCHAR, MAX_TEXT_LENGTH, MAX_TEXT_LENGTH, 1, null);
		names[LONGTEXT] = "LONGTEXT";
		scaleTable[BOOLEAN] = 1;
		scaleTable[DATE] = 10;
		scaleTable[DATETIME] = 19;
	}

	private static void row(int code, DataType dt, int sqlType, int size, int display, int kind, Boolean signed) {
		dataTypes[code] = dt;
		names[code] = dt == null ? null : dt.getName();
		sqlTypes[code] = sqlType;
		columnSizes[code] = size;
		displaySizeTable[code] = display;
		typeKindTable[code] = kind;
		signedTable[code] = signed;
		if (sqlType != Types.OTHER) {
			maxPrecisionTable[code] = size;
			readOnlyTable[code] = Boolean.FALSE;
			writableTable[code] = Boolean.TRUE;
		}
	}

	private ColumnTypeTable() {
	}

	public static int typeCount() {
		return COUNT;
	}

	public static int columnSize(int code) {
		return columnSizes[code];
	}

	/** The type name of a code; null for a code with no type. */
	public static String typeName(int code) {
		return names[code];
	}

	/** The java.sql.Types code of a type code. */
	public static int sqlType(int code) {
		return sqlTypes[code];
	}

	/** The code of a type name (exact match), or -1 if no type has that name. */
	public static int typeIndex(String typeName) {
		for (int i = 0; i < COUNT; i++)
			if (names[i] != null && names[i].equals(typeName))
				return i;
		return -1;
	}

	/** The code of an attribute's data type; a STRING longer than 4000 characters is LONGTEXT. */
	public static int soapSqlType(DataType dt, Integer maxLength) {
		int code = soapSqlTypeOf(dt);
		if (code == STRING && maxLength != null && maxLength.intValue() > MAX_STRING_LENGTH)
			return LONGTEXT;
		return code;
	}

	public static int soapSqlTypeOf(DataType dt) {
		for (int i = 0; i < COUNT; i++)
			if (dataTypes[i] == dt)
				return i;
		throw new IllegalArgumentException("No type code for " + dt);
	}

	/** The data type values of a code are sent as; LONGTEXT is sent as STRING. */
	public static DataType toDataType(int code) {
		return code == LONGTEXT ? DataType.STRING : dataTypes[code];
	}

	/** The handler of a java.sql.Types code, or null for a type no handler takes. */
	public static RightNowValueHandler valueHandlerFor(int jdbcType) {
		switch (jdbcType) {
		case Types.BOOLEAN:
			return BooleanHandler.INSTANCE;
		case Types.DATE:
			return DateHandler.INSTANCE;
		case Types.TIMESTAMP:
			return DateTimeHandler.INSTANCE;
		case Types.INTEGER:
			return IntegerHandler.INSTANCE;
		case Types.BIGINT:
			return LongHandler.INSTANCE;
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
			return StringValueHandler.INSTANCE;
		case Types.LONGVARBINARY:
			return Base64Codec.INSTANCE;
		default:
			return null;
		}
	}

	/** Types that map to one column (as opposed to objects and NamedID kinds). */
	public static boolean isScalarType(int code) {
		return code >= 0 && code < COUNT && sqlTypes[code] != Types.OTHER;
	}

	public static boolean isScalarName(String typeName) {
		return isScalarType(typeIndex(typeName));
	}

	/** The NamedID kinds, whose columns are the referenced ID (and Name). */
	public static boolean isReferenceType(int code) {
		return code == NAMED_ID || code == NAMED_ID_HIERARCHY;
	}

	public static boolean isObjectType(int code) {
		return code == OBJECT || code == OBJECT_LIST;
	}

	/** Character types, whose columns carry an explicit caseSensitive flag. */
	public static boolean isCaseSensitive(int code) {
		return code == STRING || code == LONGTEXT;
	}

	/** A path segment that is a list position (digits only) rather than a field name. */
	public static boolean isIndexSegment(String segment) {
		if (segment.isEmpty())
			return false;
		for (int i = 0; i < segment.length(); i++)
			if (!Character.isDigit(segment.charAt(i)))
				return false;
		return true;
	}

	/** Attributes that become child objects: NamedID lists and hierarchies. */
	public static boolean isNamedIdAttribute(MetaDataAttribute attribute) {
		DataType dt = attribute.getDataType();
		return dt == DataType.NAMED_ID_LIST || dt == DataType.NAMED_ID_HIERARCHY
				|| dt == DataType.NAMED_ID_HIERARCHY_LIST;
	}

	public static boolean isNamedIdClass(MetaDataClass metaDataClass) {
		return isNamedIdClass(metaDataClass.getName().getTypeName());
	}

	/** The classes that hold one ID and Name: NamedID and NamedIDHierarchy. */
	public static boolean isNamedIdClass(String className) {
		return getSqlTypeCode(className) != -1;
	}

	/** The type code of a NamedID class name, or -1 for any other class. */
	public static int getSqlTypeCode(String className) {
		if ("NamedID".equals(className))
			return NAMED_ID;
		if ("NamedIDHierarchy".equals(className))
			return NAMED_ID_HIERARCHY;
		return -1;
	}
}
