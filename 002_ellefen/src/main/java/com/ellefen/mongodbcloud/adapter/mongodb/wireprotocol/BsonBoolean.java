/*
 * Serializes a BSON boolean element whose value is one raw byte, written unchanged with no check
 * that it is 0 or 1.
 */
package com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol;

import com.ellefen.mongodbcloud.adapter.mongodb.network.WireOutputBuffer;

import java.io.UnsupportedEncodingException;

public class BsonBoolean extends BsonElement {

    static String revision = "$Revision: #1 $";

    /** Element overhead: type byte plus name terminator */
    public static final int OVERHEAD = 2;
    
    byte value;
    
    public BsonBoolean(String name, byte value) {
		super(name);
		super.type = BsonType.TYPE_BOOLEAN;
        this.value = value;
    }

    @Override
	protected int computeSize() {
    	try { this.nameBytes = this.name.getBytes("UTF-8"); } catch (UnsupportedEncodingException uee) {}
    	// One value byte follows the type byte and the name terminator, so name "ok" gives
    	// 2+2+1=5.
    	super.cachedSize = OVERHEAD + this.nameBytes.length + 1;
		return super.cachedSize;
	}

	@Override
	public void writeValue(WireOutputBuffer out) {
		out.writeByte(this.value);
	}

}
