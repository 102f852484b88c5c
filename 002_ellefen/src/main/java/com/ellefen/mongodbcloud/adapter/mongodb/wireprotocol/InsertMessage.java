/*
 * Turns a command's rows into BSON documents and encodes them as one OP_INSERT message. The
 * constructor builds one document per row through WireMessage.createField. computeSize then
 * encodes the collection name and sums the document sizes, and writeTo sends the opcode, flags,
 * name and documents in that order. writeTo reads nameBytes, so computeSize (through getSize) or
 * getBytes has to run first.
 */
package com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol;

import com.ellefen.mongodbcloud.adapter.Command;
import com.ellefen.mongodbcloud.adapter.metadata.ColumnMetadata;
import com.ellefen.mongodbcloud.adapter.mongodb.MongoColumn;
import com.ellefen.mongodbcloud.adapter.mongodb.MongoDBSession;
import com.ellefen.mongodbcloud.adapter.mongodb.MongoDBMetaTable;
import com.ellefen.mongodbcloud.adapter.mongodb.network.WireOutputBuffer;
import com.ellefen.mongodbcloud.sql.DriverException;

import java.io.UnsupportedEncodingException;

public class InsertMessage extends WireMessage {
	/** The revision string. */
	static String revision = "$Revision: #2 $";	
	
    public static final int CONTINUE_ON_ERROR_FLAG = 1 << 0;
    
    BsonDocument[] documents;
    private static int HEADER_SIZE = 4; //(flags)

	public InsertMessage(){
		// writeTo emits the opcode first.
		opCode = 2002; // OP_INSERT
	}
	
	public InsertMessage(MongoDBSession session, Command command) throws DriverException{
		this();
        buildDocuments(session, command);
	}

	public void setFlags(int newFlags) throws DriverException {
		// Only bit 0 may be set: 1 is stored, while 3 has a bit outside the mask and throws.
		if (0 == (newFlags & ~CONTINUE_ON_ERROR_FLAG)) {
			flags = newFlags;
		} else {
			throw new DriverException(null, "setFlags error: value=0x"+Integer.toHexString(newFlags)+
					", valid bit values=0x"+Integer.toHexString(CONTINUE_ON_ERROR_FLAG), "HY000", 0);
		}
	}

	private final void buildDocuments(MongoDBSession session, Command command) throws DriverException{
		collectionName = ((MongoDBMetaTable) command.table.getNativeTable()).getQualifiedName();
		ColumnMetadata[] cols = command.columns;
		int nCols = cols.length;
		Object[] prms;
		documents = new BsonDocument[command.rows.length];
		for(int r = 0; r < command.rows.length; r++){
			documents[r] = new BsonDocument();
			prms = command.rows[r];
			for (int i = 0; i < nCols; i++) {
				// A null "_id" value is left out of the document, and every other null is sent as
				// a BSON null by createField.
				if(null != prms[i] || !cols[i].getColumn().getName().contentEquals("_id")){
					documents[r].addElement(WireMessage.createField(session, (MongoColumn) cols[i].getColumn(), prms[i]));
				}

			}
		}
	}
    
    final int computeSize() {
        try {
            nameBytes = collectionName.getBytes("UTF-8");
        } catch(UnsupportedEncodingException uee) {}

        // HEADER_SIZE counts the flags int, so the name "db.c" with two 30-byte documents gives
        // 4+4+1+60=69.
        cachedSize = HEADER_SIZE + nameBytes.length + 1;
        for (BsonDocument doc : documents) cachedSize += doc.getSize();

        return cachedSize;
    }

	@Override
	public void writeTo(WireOutputBuffer buffer) {
		buffer.writeInt(opCode);
		buffer.writeInt(flags);
		buffer.writeBytes(nameBytes, nameBytes.length);
		buffer.writeByte((byte)0); //end of name
		for (BsonDocument doc : documents) doc.writeTo(buffer);
	}

}
