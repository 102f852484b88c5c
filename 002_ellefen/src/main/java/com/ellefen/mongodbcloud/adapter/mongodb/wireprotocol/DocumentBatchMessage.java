package com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol;

import com.ellefen.mongodbcloud.adapter.Command;
import com.ellefen.mongodbcloud.adapter.metadata.ColumnMetadata;
import com.ellefen.mongodbcloud.adapter.mongodb.MongoColumn;
import com.ellefen.mongodbcloud.adapter.mongodb.MongoDBMetaTable;
import com.ellefen.mongodbcloud.adapter.mongodb.MongoDBSession;
import com.ellefen.mongodbcloud.adapter.mongodb.network.WireOutputBuffer;
import com.ellefen.mongodbcloud.sql.DriverSQLException;

import java.io.UnsupportedEncodingException;

/**
 * Carries one document per command row. Each writeTo sends the next document, so computeSize and
 * writeTo must alternate once per document.
 */
public class DocumentBatchMessage extends WireMessage {

	static String revision = "$Revision: #2 $";

	public static final int VALID_FLAG_BITS = 1; 
        
	BsonDocument documents[];
	int documentIndex;

	private static int HEADER_LENGTH = 4;

	public DocumentBatchMessage() {
            // writeTo emits this value as the first int of the message.
            super.opCode = 2006;
	}

	/**
	 * Creates a document batch populated from a command.
	 * @param session Active MongoDBSession.
	 * @param command Command Object.
	 * @throws DriverSQLException
	 */
	public DocumentBatchMessage(MongoDBSession session, Command command) throws DriverSQLException {
		this();
		populateDocuments(session, command);
	}

	/**
	 * Sets header flags to specified bit fields.
	 * @param flags Desired flags value.
	 * @throws DriverSQLException
	 */
	public void setFlags(int flags) throws DriverSQLException {
		// Only bit 0 may be set. For example, 0x3 is rejected, while 0 and 1 are accepted.
		if ((flags & ~VALID_FLAG_BITS) == 0)
			super.flags = flags;
		else
			throw new DriverSQLException(null, "setFlags error: value=0x" +
					Integer.toHexString(flags) + ", valid bit values=0x" +
                                        Integer.toHexString(VALID_FLAG_BITS), "HY000", 0);
	}
    
	/**
	 * Populates a set of 1+ Document objects from a table and its data.
	 * @param session Active MongoDBSession.
	 * @param command Command Object.
	 * @throws DriverSQLException
	 */
	private final void populateDocuments(MongoDBSession session, Command command) throws DriverSQLException {
		super.collectionName = ((MongoDBMetaTable)command.table.getNativeTable()).getQualifiedName();
		documentIndex = 0;

		ColumnMetadata columns[] = command.columns;
		final int nColumns = columns.length;

		// Populate the Document list
		documents = new BsonDocument[command.rows.length];
		// One document is built per row. Each row array needs at least as many values as there are
		// columns.
		for (int row=0; row<command.rows.length; row++) {
			documents[row] = new BsonDocument();

			Object rowData[] = command.rows[row];

			for (int col=0; col<nColumns; ++col)
				documents[row].addElement(createField(session, (MongoColumn)columns[col].getColumn(), rowData[col]));
		}
	}

	@Override
	final int computeSize() {
            // Every Java runtime must support UTF-8, so the catch never runs. nameBytes is set
            // only here, so writeTo needs computeSize to run first.
            try { nameBytes = super.collectionName.getBytes("UTF-8"); } catch (UnsupportedEncodingException uee) {}

            // The reserved int, null-terminated collection name and the flags
            super.cachedSize = HEADER_LENGTH + nameBytes.length + 1 + 4;

            // Add size of the current document
            super.cachedSize += documents[documentIndex].getSize();

            // Example: the name "db.c" gives 4 + 4 + 1 + 4 = 13 bytes before the document.
            return super.cachedSize;
	}

	@Override
	public void writeTo(WireOutputBuffer out) {
		out.writeInt(super.opCode);
		out.writeInt(0);
		out.writeBytes(nameBytes, nameBytes.length);
		out.writeByte((byte) 0);

		out.writeInt(super.flags);

		// The post-increment moves on to the next row, whose size is computed afresh. Writing
		// more times than there are rows throws ArrayIndexOutOfBoundsException.
		documents[documentIndex++].writeTo(out);
		super.cachedSize = -1;
	}
    
}
