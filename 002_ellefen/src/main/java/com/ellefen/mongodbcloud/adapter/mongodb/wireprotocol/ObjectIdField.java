/*
 * A BSON ObjectId element built from a hex string. computeSize always counts twelve value bytes,
 * and writeValue decodes the hex with Commons Codec only when the field is written.
 */
package com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import com.ellefen.mongodbcloud.adapter.mongodb.network.WireOutputBuffer;

import java.io.UnsupportedEncodingException;

public class ObjectIdField extends BsonElement {
	/** The revision string. */
	static String revision = "$Revision: #1 $";	

    String hexValue;    
    
    public static final int OVERHEAD = 2;
    
    public ObjectIdField(String fname, String fvalue) {
        super(fname);
        super.type = BsonType.TYPE_OBJECTID; // BSON ObjectId
        this.hexValue = fvalue;
    }

    protected int computeSize() {
        try {
            nameBytes = name.getBytes("UTF-8");
        } catch(UnsupportedEncodingException uee) {}

        cachedSize = OVERHEAD + nameBytes.length + 12;
        return cachedSize;
    }
    
    public void writeValue(WireOutputBuffer buffer) {
        try {
            byte[] oidBytes = Hex.decodeHex(hexValue.toCharArray());
            // Only 24 hex digits decode to the 12 bytes that are written; 22 digits give 11 bytes
            // and take the failure path.
            if (12 == oidBytes.length) {
                buffer.writeBytes(oidBytes, 12);
            } else {
                throw new DecoderException("fieldValue decoded to incorrect length. ");
            }
        } catch (DecoderException e) {
            // On any decode failure, including odd-length or non-hex input, a message is printed
            // and twelve zero bytes are written. The output then still matches the size from
            // computeSize.
            System.out.println("BSONFieldObjectId.writeValueToWire failed. Writing invalid id (all zeros), so delete will not happen. " + e.toString());
            buffer.writeBytes(new byte[12], 12);
        } 
    }
}
