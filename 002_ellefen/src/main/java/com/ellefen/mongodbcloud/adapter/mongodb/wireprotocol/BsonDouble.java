/*
 * Serializes a BSON double element, sized from its name plus an 8-byte value and written with
 * WireOutputBuffer.writeDouble.
 */
package com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol;

import com.ellefen.mongodbcloud.adapter.mongodb.network.WireOutputBuffer;

import java.io.UnsupportedEncodingException;

public class BsonDouble extends BsonElement {

    static String revision = "$Revision: #1 $";

    /** Element overhead: type byte plus name terminator */
    public static final int OVERHEAD = 2;

	double value;

	public BsonDouble(String name, double value) {
		super(name);
		super.type = BsonType.TYPE_DOUBLE;
		this.value = value;
    }

    @Override
	protected int computeSize() {
		try { this.nameBytes = this.name.getBytes("UTF-8"); } catch (UnsupportedEncodingException uee) {}

		// Name "x" gives 2+1+8=11: the type byte, one name byte, the terminator and eight value
		// bytes.
		super.cachedSize = OVERHEAD + this.nameBytes.length + 8;
        return super.cachedSize;
	}

	@Override
	public void writeValue(WireOutputBuffer out) {
		out.writeDouble(this.value);
	}
}
