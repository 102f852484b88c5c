/*
 * A BSON int64 element, sized like the int32 one but with an eight-byte value that writeValue
 * writes as a long.
 */
package com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol;

import com.ellefen.mongodbcloud.adapter.mongodb.network.WireOutputBuffer;

import java.io.UnsupportedEncodingException;

public class Int64Field extends BsonElement {
	/** The revision string. */
	static String revision = "$Revision: #1 $";	

	long value;	
    
    public static final int OVERHEAD = 2;
    
    public Int64Field(String fname, long fvalue) {
        super(fname);
        super.type = BsonType.TYPE_BIGINT; // BSON int64
        this.value = fvalue;
    }
    
    protected int computeSize() {
        try {
            nameBytes = name.getBytes("UTF-8");
        } catch(UnsupportedEncodingException uee) {}

        // OVERHEAD is the type byte plus the name's terminator, so the name "count" gives
        // 2+5+8=15. UTF-8 makes a non-ASCII name count per byte, not per char.
        cachedSize = OVERHEAD + nameBytes.length + 8;
        return cachedSize;
    }
    
    public void writeValue(WireOutputBuffer buffer) {
        buffer.writeLong(value);
    }
}
