/*
 * Collects cursor ids in a growable array and encodes them as an OP_KILL_CURSORS message: the
 * opcode, a zero filler, the id count and each id as a long.
 */
package com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol;

import com.ellefen.mongodbcloud.adapter.mongodb.network.WireOutputBuffer;
import com.ellefen.mongodbcloud.sql.DriverException;

public class KillCursorsMessage extends WireMessage {
	/** The revision string. */
	static String revision = "$Revision: #1 $";	

	long[] ids;
	int count;
	static final int GROW_STEP = 16;
    private static int HEADER_SIZE = 8;
	
	public KillCursorsMessage () {
		opCode = 2007; // OP_KILL_CURSORS
		ids = null;
		count = 0;
	}
	
	public void addId(long newId) {
		if (null == ids) {
			ids = new long[GROW_STEP];
		} else if (count == ids.length) {
			long[] newBuffer = new long[count+GROW_STEP];
			System.arraycopy(ids, 0, newBuffer, 0, count);
			ids = newBuffer;
		}	
		ids[count++] = newId;
	}
    
    final int computeSize() {
        // Eight header bytes for the filler and count, plus eight per id, so 3 ids give 32.
        // cachedSize is not set, so getSize recomputes the size after each addId.
        return HEADER_SIZE + (count<<3);
    }

	@Override
	public void writeTo(WireOutputBuffer buffer) throws DriverException{
		buffer.writeInt(opCode);
		buffer.writeInt(0); // filler
		buffer.writeInt(count);
		for(int i = 0; i < count; i++) {
			buffer.writeLong(ids[i]);
		} 
	}
}
