/*
 * Serializes a BSON binary element from a byte array, sizing it from the name and data length and
 * writing the length, the subtype and the data.
 */
package com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol;

import com.ellefen.mongodbcloud.adapter.mongodb.network.WireOutputBuffer;

import java.io.UnsupportedEncodingException;

public class BsonBinary extends BsonElement {

	static String revision = "$Revision: #1 $";

	/** BSON binary overhead: type byte, name terminator, length prefix and subtype byte */
	public static final int HEADER_OVERHEAD = 7;

    byte[] data;

    public BsonBinary(String name, byte[] data) {
		super(name);
		super.type = BsonType.TYPE_BINDATA;
        this.data = data;
     }

	@Override
	protected int computeSize() {
    	try { this.nameBytes = this.name.getBytes("UTF-8"); } catch (UnsupportedEncodingException uee) {}
    	// Name "b" with 3 data bytes gives 7+1+3=11: the type byte, the name, the terminator, a
    	// 4-byte length, the subtype and the data.
    	super.cachedSize = HEADER_OVERHEAD + this.nameBytes.length + (null == this.data? 0 : this.data.length);
		return super.cachedSize; 
	}

	@Override
	public void writeValue(WireOutputBuffer out) {
		if (null == this.data) {
			out.writeInt(0);
			// Null data is written as an empty payload with subtype 0.
			out.writeByte((byte) 0);
		} else {
		    out.writeInt(this.data.length);
		    out.writeByte((byte) 0);
		    out.writeBytes(this.data, this.data.length);
		}
	}

}
