/*
 * A BSON null element, which carries no value bytes: its size is just the name plus a fixed
 * overhead, and writeValue writes nothing.
 */
package com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol;

import com.ellefen.mongodbcloud.adapter.mongodb.network.WireOutputBuffer;

import java.io.UnsupportedEncodingException;

public class NullField extends BsonElement {
	/** The revision string. */
	static String revision = "$Revision: #1 $";	

	byte marker;	
    
    public static final int OVERHEAD = 2;
    
    public NullField(String fname) {
        super(fname);
        super.type = BsonType.TYPE_NULL; // BSON null
    }
    
    protected int computeSize() {
        try {
            nameBytes = name.getBytes("UTF-8");
        } catch(UnsupportedEncodingException uee) {}

        // The name "x" gives 2+1=3 bytes: the type byte, the name and its terminator.
        cachedSize = OVERHEAD + nameBytes.length;
        return cachedSize;
    }
    
    public void writeValue(WireOutputBuffer buffer) {
        // do nothing!
    }
}
