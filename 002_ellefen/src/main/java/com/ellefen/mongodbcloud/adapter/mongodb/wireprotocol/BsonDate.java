/*
 * Serializes a BSON date element holding a long, written as an 8-byte value through
 * WireOutputBuffer.writeLong.
 */
package com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol;

import com.ellefen.mongodbcloud.adapter.mongodb.network.WireOutputBuffer;

import java.io.UnsupportedEncodingException;

public class BsonDate extends BsonElement {
	
	static String revision = "$Revision: #1 $";

	/** Element overhead: type byte plus name terminator */
	public static final int OVERHEAD = 2;

	long value;
    
	public BsonDate(String name, long value) {
		super(name);
		super.type = BsonType.TYPE_DATE;
		this.value = value;
    }

    @Override
	protected int computeSize() {
    	try { this.nameBytes = this.name.getBytes("UTF-8"); } catch (UnsupportedEncodingException uee) {}
    	// Eight value bytes follow the type byte and the name terminator, so name "ts" sizes to
    	// 2+2+8=12.
    	super.cachedSize = OVERHEAD + this.nameBytes.length + 8;
    	return super.cachedSize; 
    }

	@Override
	public void writeValue(WireOutputBuffer out) {
		out.writeLong(this.value);
	}

}
