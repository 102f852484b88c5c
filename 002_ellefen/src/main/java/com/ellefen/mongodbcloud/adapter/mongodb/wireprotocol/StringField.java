/*
 * A BSON string element, written as a length prefix, the UTF-8 bytes and a terminating zero.
 */
package com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol;

import com.ellefen.mongodbcloud.adapter.mongodb.network.WireOutputBuffer;

import java.io.UnsupportedEncodingException;

public class StringField extends BsonElement {
	/** The revision string. */
	static String revision = "$Revision: #1 $";	

    String stringValue; 
    
    byte[] valueBytes;
    
    /**
     * Seven bytes: the type byte, the name's terminator, the four-byte length and the value's
     * terminator.
     */
    public static final int OVERHEAD = 7;
    
    public StringField(String fname, String stringValue) {
        super(fname);
        super.type = BsonType.TYPE_STRING; // BSON string
        this.stringValue = stringValue;
    }
    
    protected int computeSize() {
        try {
            nameBytes = super.name.getBytes("UTF-8");
            valueBytes = stringValue.getBytes("UTF-8");
        } catch(UnsupportedEncodingException uee) {}

        cachedSize = OVERHEAD + nameBytes.length + valueBytes.length;
        return cachedSize;
    }
    
    public void writeValue(WireOutputBuffer buffer) {
        // valueBytes is filled by computeSize, so computeSize runs here if no size has been
        // computed yet.
        if (0 > cachedSize) computeSize();
        // The length counts the terminator, so "abc" is written as 4.
        buffer.writeInt(valueBytes.length+1);
        buffer.writeBytes(valueBytes, valueBytes.length);
        buffer.writeByte((byte)0);
    }
}
