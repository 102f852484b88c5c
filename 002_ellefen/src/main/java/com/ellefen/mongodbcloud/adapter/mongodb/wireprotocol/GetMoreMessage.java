/*
 * Encodes an OP_GET_MORE request for the next batch of an open cursor: the opcode, a zero filler,
 * the null-terminated collection name, the batch size and the cursor id.
 */
package com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol;

import com.ellefen.mongodbcloud.adapter.mongodb.network.WireOutputBuffer;

public class GetMoreMessage extends WireMessage {
	/** The revision string. */
	static String revision = "$Revision: #1 $";	

	private int numberToReturn;
	private long cursorId;
	private static int HEADER_SIZE = 16;

	public GetMoreMessage(byte[] collName, long cursorId, int newBatchSize) {
		opCode = 2005; // OP_GET_MORE
		numberToReturn = newBatchSize;
		nameBytes = collName;
		this.cursorId = cursorId;
	}
    
    final int computeSize() {
        // HEADER_SIZE 16 matches the filler, batch-size and cursor-id fields, so a 7-byte name
        // gives 16+7+1=24.
        cachedSize = HEADER_SIZE + nameBytes.length + 1;
        return cachedSize;
    }

	@Override
	public void writeTo(WireOutputBuffer buffer) {
		buffer.writeInt(opCode);
		buffer.writeInt(0); // filler
		buffer.writeBytes(nameBytes, nameBytes.length);
		buffer.writeByte((byte)0); //end of name
		buffer.writeInt(numberToReturn);
		buffer.writeLong(cursorId);
	}

}
