/*
 * Base for the outgoing wire messages and factory for their BSON fields. Each subclass sets
 * opCode, supplies computeSize and encodes its body in writeTo. getSize reuses cachedSize once a
 * subclass's computeSize has stored it there. createField maps an SQL type code and a Java value
 * to the matching BSON element class, so callers must pass values already in the Java type each
 * branch casts to.
 */
package com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol;

import com.ellefen.mongodbcloud.adapter.mongodb.MongoColumn;
import com.ellefen.mongodbcloud.adapter.mongodb.MongoDBSession;
import com.ellefen.mongodbcloud.adapter.mongodb.network.WireOutputBuffer;
import com.ellefen.mongodbcloud.sql.DriverException;
import com.ellefen.mongodbcloud.sql.types.BinaryValue;
import com.ellefen.mongodbcloud.sql.types.DataType;
import com.ellefen.mongodbcloud.sql.types.TimestampValue;

import java.io.UnsupportedEncodingException;

public abstract class WireMessage {
	/** The revision string. */
	static String revision = "$Revision: #4 $";	

	int opCode;
	/**
	 * A negative value means no size has been computed yet, and getSize then calls computeSize.
	 */
	int cachedSize = -1;

	protected int flags;
	protected String collectionName;
	protected byte[] nameBytes;

    public int getSize() {
        if(0 <= cachedSize) return cachedSize;
        return computeSize();
    }
    
    public byte[] getBytes() {
    	// Encodes the collection name only once, while nameBytes is still null and a name is set.
    	if (null == nameBytes && null != collectionName) {
			try {
				nameBytes = collectionName.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {}
    	}
        return nameBytes;
    }

    abstract int computeSize();

    public abstract void writeTo(WireOutputBuffer buffer)  throws DriverException;
    
	public static BsonElement createField(MongoDBSession session, MongoColumn col, Object value) throws DriverException {
		return createField(session, col.getName(), col.getType().sqlType, value);
	}

	public static BsonElement createField(MongoDBSession session, String name, int sqlType, Object value) throws DriverException {
		// A null value becomes a BSON null whatever the SQL type.
		if (null == value) return new NullField(name);
		switch (sqlType) {
	        case java.sql.Types.NULL :
	        	return new NullField(name);
	        case java.sql.Types.BOOLEAN :
	        	// Any value not equal to Boolean false, including a non-Boolean object, is stored
	        	// as 1.
	        	if (value.equals(false)) {
	        		return new BsonBoolean(name, (byte)0);
	        	} else {
	        		return new BsonBoolean(name, (byte)1);
	        	}
	        case java.sql.Types.CHAR :
	        	return new StringField(name,(String)DataType.converter.convert(session, value, ' ', false, true));
	        case java.sql.Types.LONGVARCHAR :
	         	return new StringField(name,(String)value);
	        case java.sql.Types.INTEGER :
	        	return new Int32Field(name, (int)value);
	        case java.sql.Types.DECIMAL :
	        	// The value is converted to double and falls through to the DOUBLE branch.
	        	value = ((java.math.BigDecimal)value).doubleValue();
	        case java.sql.Types.DOUBLE :
	        	return new BsonDouble(name, (double)value);
	        case DataType.BIGINT : // 64-bit integer
	        	return new Int64Field(name, (long)value);
	        case java.sql.Types.TIMESTAMP :
	        	TimestampValue tsv = (TimestampValue)value;      	
	        	// Seconds become milliseconds and the nanos add whole milliseconds: 5 s and
	        	// 250,000,000 ns give 5250 ms.
	        	long time = tsv.getSeconds() * 1000L;
	        	int nanos = tsv.getNanos();
	        	if(0 != nanos) {
	        		time += (long)(nanos/1000000);
	        	}
	        	return new BsonDate(name, time);
	        case java.sql.Types.LONGVARBINARY :
	        case DataType.BINARY :
	        case DataType.VARBINARY :
	            return new BsonBinary(name, ((BinaryValue)value).getBytes());
	        case java.sql.Types.VARCHAR :
	            // A VARCHAR named "_id" of 24 hex digits is sent as an ObjectId, any other as a string.
	            if (name.contentEquals("_id") && value.toString().matches("[0-9a-fA-F]{24}")) {
	            	return new ObjectIdField(name,value.toString());
	            } else {
	            	return new StringField(name, value.toString());
	            }
	        default :
	        	// Any other type code is rejected with SQL state HY000.
	        	throw new DriverException(null, "BSONOperation.createBSONFieldForSQLType Unsupported Type = " + sqlType + ", for field = " + name + ". ",
	            		"HY000", -1);      
		}
	}
}
