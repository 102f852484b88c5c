/*
 * Defines the one-byte BSON type codes and four lookup tables that translate between a code, its
 * name and a dense ordinal from 0 to 20. Each code below 128 indexes the 256-slot tables directly.
 * MINKEY is the signed byte -1, so every table access masks it with 0xff to reach slot 255. The
 * remaining constants are plain values grouped by prefix, and the static helpers classify a single
 * code or look up a code or a name.
 */
package com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol;

import java.util.HashMap;

public class BsonType {

    static String revision = "$Revision: #1 $";

    /** Type codes */
    public static final byte TYPE_UNKNOWN             =  0;
    public static final byte TYPE_DOUBLE              =  1;
    public static final byte TYPE_STRING              =  2;
    public static final byte TYPE_OBJECT              =  3;
    public static final byte TYPE_ARRAY               =  4;
    public static final byte TYPE_BINDATA             =  5;
    public static final byte TYPE_UNDEFINED           =  6;
    public static final byte TYPE_OBJECTID            =  7;
    public static final byte TYPE_BOOLEAN             =  8;
    public static final byte TYPE_DATE                =  9;
    public static final byte TYPE_NULL                = 10;
    public static final byte TYPE_REGEX               = 11;
    public static final byte TYPE_DBPOINTER           = 12;
    public static final byte TYPE_JAVASCRIPT          = 13;
    public static final byte TYPE_SYMBOL              = 14;
    public static final byte TYPE_JAVASCRIPT_WITH_SCOPE = 15;
    public static final byte TYPE_INTEGER             = 16;
    public static final byte TYPE_TIMESTAMP           = 17;
    public static final byte TYPE_BIGINT              = 18;
    /**
     * Stored as the signed byte -1; as an unsigned table index it is 255, the value that
     * typeNameOf and the lookup tables use.
     */
    public static final byte TYPE_MINKEY              = (byte) 0xFF;		// -1
    /**
     * 0x7f is 127, the highest positive byte, so it can index the tables without masking.
     */
    public static final byte TYPE_MAXKEY              = (byte) 0x7f;		// 127

    /**
     * This is the highest ordinal, not the highest code: ordinals run from 0 to 20, so typeCodes
     * has 21 slots while the code-indexed tables need 256 to hold slot 255.
     */
    public static final int MAX_TYPE_CODE = 20;

    // Map from type code to name
    private static final String typeNames[] = new String[256];
    static {
    	// Slots for codes with no entry stay null, so typeNameOf returns null for them, for
    	// example for code 19.
    	typeNames[TYPE_UNKNOWN]    = "UNKNOWN";
    	typeNames[TYPE_DOUBLE]     = "DOUBLE";
    	typeNames[TYPE_STRING]     = "STRING";
    	typeNames[TYPE_OBJECT]     = "OBJECT";
    	typeNames[TYPE_ARRAY]      = "ARRAY";
    	typeNames[TYPE_BINDATA]    = "BINDATA";
    	typeNames[TYPE_UNDEFINED]  = "UNDEFINED";
    	typeNames[TYPE_OBJECTID]   = "OBJECTID";
    	typeNames[TYPE_BOOLEAN]    = "BOOLEAN";
    	typeNames[TYPE_DATE]       = "DATE";
    	typeNames[TYPE_NULL]       = "NULL";
    	typeNames[TYPE_REGEX]      = "REGEX";
    	typeNames[TYPE_DBPOINTER]  = "DBPOINTER";
    	typeNames[TYPE_JAVASCRIPT] = "JAVASCRIPT";
    	typeNames[TYPE_SYMBOL]     = "SYMBOL";
    	typeNames[TYPE_JAVASCRIPT_WITH_SCOPE] = "JAVASCRIPT_WITH_SCOPE";
    	typeNames[TYPE_INTEGER]    = "INTEGER";
    	typeNames[TYPE_TIMESTAMP]  = "TIMESTAMP";
    	typeNames[TYPE_BIGINT]     = "BIGINT";
    	// Masking turns -1 into index 255; indexing with the raw byte would throw
    	// ArrayIndexOutOfBoundsException.
    	typeNames[TYPE_MINKEY & 0xff] = "MINKEY";
    	typeNames[TYPE_MAXKEY]     = "MAXKEY";
    }

    	// Map of type codes to type ordinals
    public static final int typeOrdinals[] = new int[256];
    static {
    	// Ordinals equal the codes for 0 to 18, and MINKEY and MAXKEY are packed into 19 and 20 so
    	// that the ordinals form a dense range. Any unlisted code keeps the int default 0, the
    	// same ordinal as UNKNOWN.
    	typeOrdinals[TYPE_UNKNOWN]    = 0;
    	typeOrdinals[TYPE_DOUBLE]     = 1;
    	typeOrdinals[TYPE_STRING]     = 2;
    	typeOrdinals[TYPE_OBJECT]     = 3;
    	typeOrdinals[TYPE_ARRAY]      = 4;
    	typeOrdinals[TYPE_BINDATA]    = 5;
    	typeOrdinals[TYPE_UNDEFINED]  = 6;
    	typeOrdinals[TYPE_OBJECTID]   = 7;
    	typeOrdinals[TYPE_BOOLEAN]    = 8;
    	typeOrdinals[TYPE_DATE]       = 9;
    	typeOrdinals[TYPE_NULL]       = 10;
    	typeOrdinals[TYPE_REGEX]      = 11;
    	typeOrdinals[TYPE_DBPOINTER]  = 12;
    	typeOrdinals[TYPE_JAVASCRIPT] = 13;
    	typeOrdinals[TYPE_SYMBOL]     = 14;
    	typeOrdinals[TYPE_JAVASCRIPT_WITH_SCOPE] = 15;
    	typeOrdinals[TYPE_INTEGER]    = 16;
    	typeOrdinals[TYPE_TIMESTAMP]  = 17;
    	typeOrdinals[TYPE_BIGINT]     = 18;
    	typeOrdinals[TYPE_MINKEY & 0xff] = 19;
    	typeOrdinals[TYPE_MAXKEY]     = 20;
    };
    
    // Map of type ordinals to type codes
    public static final byte typeCodes[] = new byte[MAX_TYPE_CODE+1];
    static {
    	// This table is the inverse of typeOrdinals: typeCodes[typeOrdinals[c & 0xff]] gives back
    	// c for every listed code, so ordinal 19 yields the byte -1.
    	typeCodes[0]               = TYPE_UNKNOWN;
    	typeCodes[1]               = TYPE_DOUBLE;
    	typeCodes[2]               = TYPE_STRING;
    	typeCodes[3]               = TYPE_OBJECT;
    	typeCodes[4]               = TYPE_ARRAY;
    	typeCodes[5]               = TYPE_BINDATA;
    	typeCodes[6]               = TYPE_UNDEFINED;
    	typeCodes[7]               = TYPE_OBJECTID;
    	typeCodes[8]               = TYPE_BOOLEAN;
    	typeCodes[9]               = TYPE_DATE;
    	typeCodes[10]              = TYPE_NULL;
    	typeCodes[11]              = TYPE_REGEX;
    	typeCodes[12]              = TYPE_DBPOINTER;
    	typeCodes[13]              = TYPE_JAVASCRIPT;
    	typeCodes[14]              = TYPE_SYMBOL;
    	typeCodes[15]              = TYPE_JAVASCRIPT_WITH_SCOPE;
    	typeCodes[16]              = TYPE_INTEGER;
    	typeCodes[17]              = TYPE_TIMESTAMP;
    	typeCodes[18]              = TYPE_BIGINT;
    	typeCodes[19]              = TYPE_MINKEY;
    	typeCodes[20]              = TYPE_MAXKEY;
    }

    // Map of type names to type code
    public static final HashMap<String,Integer> typeCodesByName;
    static {
    	// Values are boxed ints taken from the codes, so each entry matches the index used in
    	// typeNames.
    	typeCodesByName = new HashMap<String,Integer>();
    	typeCodesByName.put("UNKNOWN",    (int) TYPE_UNKNOWN);
    	typeCodesByName.put("DOUBLE",     (int) TYPE_DOUBLE);
    	typeCodesByName.put("STRING",     (int) TYPE_STRING);
    	typeCodesByName.put("OBJECT",     (int) TYPE_OBJECT);
    	typeCodesByName.put("ARRAY",      (int) TYPE_ARRAY);
    	typeCodesByName.put("BINDATA",    (int) TYPE_BINDATA);
    	typeCodesByName.put("UNDEFINED",  (int) TYPE_UNDEFINED);
    	typeCodesByName.put("OBJECTID",   (int) TYPE_OBJECTID);
    	typeCodesByName.put("BOOLEAN",    (int) TYPE_BOOLEAN);
    	typeCodesByName.put("DATE",       (int) TYPE_DATE);
    	typeCodesByName.put("NULL",       (int) TYPE_NULL);
    	typeCodesByName.put("REGEX",      (int) TYPE_REGEX);
    	typeCodesByName.put("DBPOINTER",  (int) TYPE_DBPOINTER);
    	typeCodesByName.put("JAVASCRIPT", (int) TYPE_JAVASCRIPT);
    	typeCodesByName.put("SYMBOL",     (int) TYPE_SYMBOL);
    	typeCodesByName.put("JAVASCRIPT_WITH_SCOPE", (int) TYPE_JAVASCRIPT_WITH_SCOPE);
    	typeCodesByName.put("INTEGER",    (int) TYPE_INTEGER);
    	typeCodesByName.put("TIMESTAMP",  (int) TYPE_TIMESTAMP);
    	typeCodesByName.put("BIGINT",     (int) TYPE_BIGINT);
    	// Stored as 255 rather than -1, so typeCodeOf("MINKEY") returns 255, and casting that
    	// result to byte gives back TYPE_MINKEY.
    	typeCodesByName.put("MINKEY",     TYPE_MINKEY & 0xff);
    	typeCodesByName.put("MAXKEY",     (int) TYPE_MAXKEY);
    }

    public static final int FLAG_ONE = 0x0001;
    public static final int STATUS_CODE_1000 = 1000;
    public static final int STATUS_CODE_2001 = 2001;
    public static final int STATUS_CODE_2002 = 2002;
    public static final int STATUS_CODE_2003 = 2003;
    public static final int STATUS_CODE_2004 = 2004;
    public static final int STATUS_CODE_2005 = 2005;
    public static final int STATUS_CODE_2006 = 2006;
    public static final int STATUS_CODE_2007 = 2007;

    public static final int MODE_NONE = 0;
    public static final int MODE_ONE  = 1;
    public static final int MODE_TWO  = 2;

    /**
     * SUBTYPE_GENERIC has the same value 0 as the subtype byte that BsonBinary writes before its
     * data.
     */
    public static final byte SUBTYPE_GENERIC = 0;
    public static final byte SUBTYPE_FUNCTION = 1;
    public static final byte SUBTYPE_BINARY_OLD = 2;
    public static final byte SUBTYPE_UUID = 3;
    public static final byte SUBTYPE_UUID_STANDARD = 4;
    public static final byte SUBTYPE_MD5 = 5;
    /**
     * 128 does not fit in a signed byte, so the cast stores -128; compare against this constant as
     * a byte, or mask with 0xff before comparing with 128.
     */
    public static final byte SUBTYPE_USER = (byte) 128;
    
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_ONE     = 1;
    public static final int RESULT_NOT_FOUND = -1;

    /**
     * Only embedded documents and arrays count as containers, so JAVASCRIPT_WITH_SCOPE returns
     * false even though it holds a document.
     */
    public static final boolean isContainerType(byte type) {
    	return type == TYPE_OBJECT  ||  type == TYPE_ARRAY;
    }

    public static final String typeNameOf(byte type) {
    	// The mask maps negative bytes to 128..255, so -1 returns "MINKEY" instead of indexing out
    	// of range.
    	return typeNames[(int) type & 0xff];
    }
    
    /**
     * Returns BSON type code for the given type name.
     * @param name a type name.
     * @return integer type code.
     */
    public static final int typeCodeOf(String name) {
    	// For an unknown name, get returns null and unboxing it to int throws
    	// NullPointerException; names are case-sensitive, so "string" also fails.
    	return typeCodesByName.get(name);
    }
}
