/*
 * A BSON int32 element: its size is the name bytes plus a fixed overhead plus four value bytes,
 * and writeValue emits only the integer.
 */
package com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol;

import com.ellefen.mongodbcloud.adapter.mongodb.network.WireOutputBuffer;

import java.io.UnsupportedEncodingException;

public class Int32Field extends BsonElement {
	/** The revision string. */
	static String revision = "$Revision: #1 $";	

	int value;	
    
    public static final int OVERHEAD = 2;
    
    public Int32Field(String fname, int fvalue) {
        super(fname);
        super.type = BsonType.TYPE_INTEGER; // BSON int32
        this.value = fvalue;
    }
    
    protected int computeSize() {
        try {
            nameBytes = name.getBytes("UTF-8");
        } catch(UnsupportedEncodingException uee) {}

        // OVERHEAD covers the type byte and the name's terminator, so the name "age" gives
        // 2+3+4=9.
        cachedSize = OVERHEAD + nameBytes.length + 4;
        return cachedSize;
    }
    
    public void writeValue(WireOutputBuffer buffer) {
        buffer.writeInt(value);
    }
}
