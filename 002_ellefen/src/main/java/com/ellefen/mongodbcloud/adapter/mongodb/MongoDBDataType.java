/*
 * Maps each native MongoDB type name to a JDBC type code, a size and a MongoDbType mapping, and
 * looks entries up by name, by SQL type, or by both. The constructor puts the declared length into
 * varLength for VARCHAR, VARBINARY and LONGVARCHAR entries and into maxLength for the rest, so
 * getColumnSize is the single place that returns the size for either kind. Every lookup falls back
 * to STRING instead of returning null.
 */
package com.ellefen.mongodbcloud.adapter.mongodb;

import com.ellefen.mongodbcloud.sql.types.DataType;

import java.sql.Types;

// ============================================================================
//                             M O N G O D B D A T A T Y P E
// ----------------------------------------------------------------------------

public enum MongoDBDataType
	{
	/**
	 * Each entry gives native name, type id, JDBC type, declared length and MongoDbType mapping;
	 * the length lands in varLength or maxLength depending on the JDBC type.
	 */
	STRING      ("STRING",   1, Types.VARCHAR,     4000,       MongoDbType.STRING_VARCHAR),
	OBJECT_ID   ("OBJECTID", 2, Types.VARCHAR,     24,         MongoDbType.OBJECT_ID),
	OBJECT      ("OBJECT",   3, Types.LONGVARCHAR, 16777204,   MongoDbType.OBJECT),
	ARRAY       ("ARRAY",    4, Types.LONGVARCHAR, 16777204,   MongoDbType.ARRAY),
	INTEGER     ("INTEGER",  5, Types.INTEGER,     10,         MongoDbType.INTEGER),
	BIGINT      ("BIGINT",   6, DataType.BIGINT,   19,         MongoDbType.BIGINT),
	DOUBLE      ("DOUBLE",   7, Types.DOUBLE,      15,         MongoDbType.DOUBLE),
	BINARY_DATA ("BINDATA",  8, DataType.VARBINARY, 8000,      MongoDbType.BINARY_DATA),
	BOOLEAN     ("BOOLEAN",  9, Types.BOOLEAN,     1,          MongoDbType.BOOLEAN),
	DATE      ("DATE",    10, Types.TIMESTAMP,   23,         MongoDbType.DATE);

	final String nativeName;
	final int    sqlType;
	final int    typeId;
	final int    maxLength;
	final int    varLength;
	final int    decimalDigits;
	final MongoDbType typeMapping;
	/**
	 * True exactly for the three variable JDBC types, the same test that getColumnSize and the
	 * constructor use.
	 */
	final boolean isVariable;
	
	public static final int MAX_LENGTH_LIMIT=16777204;

	// ========================================================================
	// GETTERS

	public String getNativeName()
		{
		return(this.nativeName);
		}

	public int getTypeId()
		{
		return(this.typeId);
		}

	/**
	 * Returns 0 for variable types, since the constructor moved their length into varLength; for
	 * example STRING gives 0 here but 4000 from getColumnSize.
	 */
	public int getMaxLength()
		{
		return(this.maxLength);
    	}

	@Override
	public String toString()
		{
		return(this.nativeName);
		}

	public int getSqlType()
		{
		return(this.sqlType);
		}

	public int getColumnSize()
		{
		// STRING takes the varLength branch and returns 4000; INTEGER takes the other branch and
		// returns 10.
		return((this.sqlType == Types.VARCHAR || this.sqlType == DataType.VARBINARY || this.sqlType == Types.LONGVARCHAR) ? 
			   this.varLength : this.maxLength);
		}

	// ========================================================================
	// CONSTRUCTORS

	private MongoDBDataType(String nativeName, int typeId, int sqlType, int maxLength, MongoDbType typeMapping)
		{
		this.nativeName = nativeName;
		this.typeId = typeId;
		this.sqlType = sqlType;
		
		if(this.sqlType == Types.VARCHAR || this.sqlType == DataType.VARBINARY || this.sqlType == Types.LONGVARCHAR)
			{
			this.varLength = maxLength;
			this.maxLength = 0;
			isVariable=true;
			}
		else
			{
			this.varLength = 0;
			this.maxLength = maxLength;
			isVariable=false;
			}

		this.typeMapping = typeMapping;
		
		// Only TIMESTAMP entries get 3 fractional digits, which in this enum means DATE alone.
		if(this.sqlType == Types.TIMESTAMP)
			this.decimalDigits = 3;
		else
			this.decimalDigits = 0;
		}

	// ========================================================================
	// UTILITIES

	public static MongoDBDataType fromNativeName(String name)
		{
		// Scans in declaration order with a case-sensitive equals; a null or unknown name matches
		// nothing and yields STRING.
		for(MongoDBDataType type : MongoDBDataType.values())
			{
			if(type.nativeName.equals(name))
				return(type);
			}

		return(STRING);
		}

	/**
	 * Among entries with the requested SQL type, an exact name match wins; otherwise the first
	 * declared entry with that type is kept. For example, ("OBJECTID", VARCHAR) gives OBJECT_ID,
	 * ("X", VARCHAR) gives STRING, and ("X", LONGVARCHAR) gives OBJECT.
	 */
	public static MongoDBDataType fromNameAndSqlType(String name, int sqlType)
		{
		MongoDBDataType defaultType = null;

		for(MongoDBDataType type : MongoDBDataType.values())
			{
			if(type.sqlType == sqlType)
				{ 
				if(type.nativeName.equals(name))
					return(type);
				else if(null == defaultType)
					defaultType = type;
				}
			}

		if(null != defaultType)
			return(defaultType);

		// Reached only when no entry has the requested SQL type.
		return(STRING);
		}

	/**
	 * Returns the first declared entry with the SQL type, so VARCHAR always maps to STRING and
	 * never to OBJECT_ID.
	 */
	public static MongoDBDataType fromSqlType(int sqlType)
		{
		for(MongoDBDataType type : MongoDBDataType.values())
			{
			if(type.sqlType == sqlType)
				return(type);
			}

		// The recursive call with VARCHAR matches STRING on its first pass, so the recursion stops
		// after one level.
		return(MongoDBDataType.fromSqlType(Types.VARCHAR));
		}
	}
