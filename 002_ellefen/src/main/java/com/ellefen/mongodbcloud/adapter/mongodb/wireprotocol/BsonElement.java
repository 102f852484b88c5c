/*
 * Base for the BSON element types: getSize returns a cached byte count or asks the subclass to
 * compute it, and writeTo emits the type byte, the name and the terminator before the subclass
 * writes its value.
 */
package com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol;

import com.ellefen.mongodbcloud.adapter.mongodb.network.WireOutputBuffer;

public abstract class BsonElement {

	static String revision = "$Revision: #1 $";

	/**
	 * -1 means not yet computed, and getSize returns any value of zero or more as it is.
	 */
	int cachedSize = -1;
	protected byte type;
	protected String name;
	protected byte[] nameBytes = null;

	BsonElement(String name) {
		this.name = name;
	}

	public byte getType() { return type; }
	
	public String getName() { return name; }
		
	public int getSize() {
		if (0 <= this.cachedSize)
			return this.cachedSize;
		       
		return computeSize();
    }

	protected abstract int computeSize();
	
	public void writeTo(WireOutputBuffer out) {
		out.writeByte(this.type);
		out.writeBytes(this.nameBytes, this.nameBytes.length);
		out.writeByte((byte)0);
		writeValue(out);
	}

	public abstract void writeValue(WireOutputBuffer out);

}
