/*
 * Enumerates the native column types the adapter reports, each built from a numeric code,
 * category, maximum length, type name and rank. The constructor's switch on code picks the type
 * group, TypeInfo, value converter and the length or precision fields, and sqlType is then read
 * back from the chosen TypeInfo. The static lookups map a type name, a JDBC type code, or both
 * back to a constant, falling back to STRING_VARCHAR when nothing matches.
 */
package com.ellefen.mongodbcloud.adapter.mongodb;

import com.ellefen.mongodbcloud.sql.types.BinaryTypeInfo;
import com.ellefen.mongodbcloud.sql.types.BooleanTypeInfo;
import com.ellefen.mongodbcloud.sql.types.DataType;
import com.ellefen.mongodbcloud.sql.types.DateTypeInfo;
import com.ellefen.mongodbcloud.sql.types.NumericTypeInfo;
import com.ellefen.mongodbcloud.sql.types.TypeGroup;
import com.ellefen.mongodbcloud.sql.types.TypeInfo;
import com.ellefen.mongodbcloud.sql.types.VariableTypeInfo;

import java.sql.Types;

/** MongoDB's native data types, from user's point of view
 *
 */
public enum MongoDbType
{
    //                       rank selects whether the field length is taken from
    //                       byte length (1), char length (2) or the fixed maximum (3)
    //          name               code category maxLength typeName                 rank
    STRING_CHAR(1, 1, 255, "STRING", 2),
    STRING_VARCHAR(2, 1, 4000, "STRING", 2),
    OBJECT_ID(3, 2, 24, "OBJECTID", 2),
    /**
     * (16 * 1024 * 1024) - 12 evaluates to 16777204, and OBJECT and ARRAY share the same maximum.
     */
    STRING_LONGVARCHAR(4, 1, (16 * 1024 * 1024) - 12, "STRING", 2),
    OBJECT(5, 2, (16 * 1024 * 1024) - 12, "OBJECT", 3),
    ARRAY(6, 3, (16 * 1024 * 1024) - 12, "ARRAY", 3),
    INTEGER(7, 1, 10, "INTEGER", 3),
    BIGINT(8, 1, 19, "BIGINT", 3),
    DOUBLE(9, 1, 15, "DOUBLE", 3),
    BINARY_DATA(10, 1, 8000, "BINDATA", 2),
    BOOLEAN(11, 1, 1, "BOOLEAN", 3),
    DATE(12, 1, 23, "DATE", 3);

    /**
     * Codes run 1 to 12 in declaration order, so each equals ordinal() + 1, the same offset
     * MongoDbMetaData applies when it indexes values() with a type number.
     */
    final int code;
    final Integer category;
    final Integer maxLength;
    final String typeName;
    final int rank;
    Integer minScale;
    Integer scale;
    Integer decimalDigits;
    Boolean currency;
    Integer sqlType;
    Boolean caseSensitive;
    Boolean signed;
    Integer radix; // 10 for numbers
    TypeInfo typeInfo;
    MongoDBAccessor converter;
    TypeGroup group;
    int length, precision, digits;

    MongoDbType(int code, int category, int maxLength, String typeName, int rank) {
        // These defaults are set before the switch. Text cases overwrite caseSensitive with TRUE,
        // while fields the matched case doesn't assign, such as signed or radix for text types,
        // stay null.
        minScale = 1;
        caseSensitive = Boolean.FALSE;
        this.code = code;
        this.category = category;
        this.maxLength = maxLength;
        this.typeName = typeName;
        this.rank = rank;

        switch(code) {
        case 1: // char
            // Only code 1 uses the fixed-length charGroup; codes 2 to 6 share the variable-length
            // textGroup.
            group = MongoDbMetaData.charGroup;
            typeInfo = new VariableTypeInfo(group, Types.CHAR, maxLength, code);
            converter = TextConverter.INSTANCE;
            length = maxLength;
            caseSensitive = Boolean.TRUE;
            break;
        case 2:
        case 3:
            group = MongoDbMetaData.textGroup;
            typeInfo = new VariableTypeInfo(group, Types.VARCHAR, maxLength, code);
            converter = TextConverter.INSTANCE;
            length = maxLength;
            caseSensitive = Boolean.TRUE;
            break;
        case 4: // long string
        case 5: // object
        case 6: // array
            group = MongoDbMetaData.textGroup;
            typeInfo = new VariableTypeInfo(group, Types.LONGVARCHAR, maxLength, code);
            converter = TextConverter.INSTANCE;
            length = maxLength;
            caseSensitive = Boolean.TRUE;
            break;
        case 7: // integer
            typeInfo = new NumericTypeInfo(Types.INTEGER, 10L, 0, code);
            converter = IntegerConverter.INSTANCE;
            // Numeric, boolean and date types store maxLength as precision, whereas text and
            // binary types store it as length.
            precision = maxLength;
            signed = Boolean.TRUE;
            decimalDigits = 0;
            scale = 0;
            radix = 10;
            break;
        case 8: // bigint
            typeInfo = new NumericTypeInfo(DataType.BIGINT, 19L, 0, code);
            converter = BigIntConverter.INSTANCE;
            precision = maxLength;
            signed = Boolean.TRUE;
            decimalDigits = 0;
            scale = 0;
            radix = 10;
            break;
        case 9: // double
            typeInfo = new NumericTypeInfo(Types.DOUBLE, 15L, 0, code);
            converter = DoubleConverter.INSTANCE;
            precision = maxLength;
            signed = Boolean.TRUE;
            decimalDigits = 0;
            scale = 0;
            radix = 10;
            break;
        case 10: // binary data
            typeInfo = new BinaryTypeInfo(DataType.VARBINARY, maxLength, code);
            converter = MongoDBBlobAccessor.INSTANCE;
            length = maxLength;
            break;
        case 11: // boolean
            typeInfo = new BooleanTypeInfo(code);
            converter = MongoDBBooleanAccessor.INSTANCE;
            precision = maxLength;
            break;
        case 12: // date
            // scale must be assigned before the DateTypeInfo call, because scale.intValue() would
            // throw on the still-null Integer.
            scale = 3;
            typeInfo = new DateTypeInfo(Types.TIMESTAMP, Types.TIMESTAMP, scale.intValue(), code);
            converter = DateConverter.INSTANCE;
            precision = maxLength;
            digits = 3;
            decimalDigits = 3;
            break;
        default:
            break;
        }

        // Runs after the switch, so sqlType reflects the TypeInfo that the matching case built.
        sqlType = typeInfo.jdbcType;
    }

    public static MongoDbType fromName(String name) {
        // Checked before the loop because STRING_CHAR is declared first with the same name and
        // would otherwise win for "STRING". A null name throws NullPointerException here, and an
        // unknown name falls through to STRING_VARCHAR.
        if(name.equals("STRING")) return STRING_VARCHAR; // several types share this name
        for(MongoDbType type : values()) if(type.typeName.equals(name)) return type;
        return STRING_VARCHAR;
    }

    public static MongoDbType fromNameAndSqlType(String name, int sqlType) {
        MongoDbType firstMatch = null;
        // A constant whose JDBC type and name both match is returned at once. Otherwise the
        // earliest constant in declaration order with a matching JDBC type alone is kept, so the
        // order of the constants decides ties.
        for(MongoDbType type : values()) {
            if(type.typeInfo.jdbcType == sqlType) {
                if(type.typeName.equals(name)) return type; // names are primary
                if(null == firstMatch) firstMatch = type; // keep first type match
            }
        }
        if(null != firstMatch) return firstMatch; // just return a match for type
        return STRING_VARCHAR;
    }

    public static MongoDbType fromSqlType(int sqlType){
        // Returns the first constant in declaration order with that JDBC type, so when several
        // constants share one, the earliest declared always wins.
        for (MongoDbType t: MongoDbType.values()){
            if (t.typeInfo.jdbcType == sqlType) return t;
        }
        return STRING_VARCHAR;
    }    
    
    public String getTypeName(){return typeName;}
}
