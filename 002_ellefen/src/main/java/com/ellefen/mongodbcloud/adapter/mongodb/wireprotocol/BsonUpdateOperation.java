/*
 * Builds OP_UPDATE messages, one for each row of a Command. populate turns each row's leading key
 * columns into a selector document and the remaining columns into a "$set" update document.
 * computeSize and writeTo both act on the row at currentIndex. computeSize also sets nameBytes,
 * which writeTo writes, so it must run before each writeTo. writeTo then moves to the next row and
 * clears the cached size.
 */
package com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol;

import com.ellefen.mongodbcloud.adapter.Command;
import com.ellefen.mongodbcloud.adapter.metadata.ColumnMetadata;
import com.ellefen.mongodbcloud.adapter.mongodb.MongoColumn;
import com.ellefen.mongodbcloud.adapter.mongodb.MongoDBMetaTable;
import com.ellefen.mongodbcloud.adapter.mongodb.MongoDBSession;
import com.ellefen.mongodbcloud.adapter.mongodb.network.WireOutputBuffer;
import com.ellefen.mongodbcloud.sql.DriverException;

import java.io.UnsupportedEncodingException;

/**
 * The format of an OP_UPDATE message is:
 * <ul>
 * <li>    MsgHeader header;                   // standard message header
 * <li>    int32     ZERO;                     // 0 - reserved for future use
 * <li>    cstring   fullCollectionName;       // "dbname.collectionname"
 * <li>    int32     flags;                    // bit vector.   see below
 * <li>    document  selector;                 // the query to select the document
 * <li>    document  update;                   // specification of the update to perform
 * </ul>
 *
 */
public class BsonUpdateOperation extends WireMessage {
    static String revision = "$Revision: #2 $";
    public static final int UPSERT_FLAG = 0x01;
    public static final int MULTI_FLAG  = 0x02;

    /**
     * Selectors and updates are parallel arrays with one entry per row, written in row order.
     */
    BsonDocument [] selectors;
    BsonDocument [] updates;

    /**
     * Index of the next row to size and write. It is reset to 0 by populate.
     */
    int currentIndex;

    // the reserved int and the flags; the opcode counts in the reader's 16-byte header
    private static int HEADER_SIZE = 8;

    public BsonUpdateOperation() {
        super();
        super.opCode = 2001; // OP_UPDATE opcode
        super.flags = 0;
    }

    public BsonUpdateOperation(MongoDBSession session, Command q) throws DriverException {
        this();
        populate(session, q);
    }

    public void setFlags(int f) throws DriverException {
        // Accepts only the upsert and multi bits. 0x03 passes, while 0x04 throws and leaves the
        // flags unchanged.
        if (0 == (f & ~(UPSERT_FLAG | MULTI_FLAG))) {
            super.flags = f;
        } else {
            throw new DriverException(null, "setFlags error: value=0x" + Integer.toHexString(f) + ", valid bit values=0x" + Integer.toHexString(UPSERT_FLAG | MULTI_FLAG), "HY000", 0);
        }
    }

    private final void populate(MongoDBSession session, Command q) throws DriverException {
        super.collectionName = ((MongoDBMetaTable)q.table.getNativeTable()).getQualifiedName();

        currentIndex = 0;

        ColumnMetadata[] columns = q.columns;
        int colCount = columns.length;
        // The first idColumns entries of columns, and of each row, are taken to be the key
        // columns.
        int idColumns = q.keyColumns.length;

        selectors = new BsonDocument[q.rows.length];
        updates = new BsonDocument[q.rows.length];

        for (int rowNum = 0; rowNum < q.rows.length; rowNum++) {
            selectors[rowNum] = new BsonDocument();
            updates[rowNum] = new BsonDocument();
            BsonObject setClause = new BsonObject("$set");
            updates[rowNum].addElement(setClause);

            Object[] row = q.rows[rowNum];
            // Key column values form the selector that matches the document to change.
            for (int i = 0; i < idColumns; i++) {
                selectors[rowNum].addElement(createField(session, (MongoColumn)columns[i].getColumn(), row[i]));
            }
            // Every remaining column becomes a field inside the "$set" object.
            for (int i = idColumns; i < colCount; i++) {
                setClause.addElement(createField(session, (MongoColumn)columns[i].getColumn(), row[i]));
            }
        }
    }

    @Override
    final int computeSize() {
        try {
            super.nameBytes = super.collectionName.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        // HEADER_SIZE covers the reserved int and the flags, and the extra 1 is the name's NUL
        // terminator. For the name "db.c", this gives 8+4+1 = 13 bytes before the two documents.
        super.cachedSize = HEADER_SIZE + super.nameBytes.length + 1;
        super.cachedSize += selectors[currentIndex].getSize();
        super.cachedSize += updates[currentIndex].getSize();
        return super.cachedSize;
    }

    @Override
    public void writeTo(WireOutputBuffer writer) throws DriverException {
        // Stops once every row has been written.
        if (currentIndex >= selectors.length) {
            throw new DriverException(null, "BSONUpdateOperation.writeTo Calling write past end of selector and update arrays.", "HY000", -1);
        }
        writer.writeInt(super.opCode);
        // The reserved zero field.
        writer.writeInt(0);
        writer.writeBytes(super.nameBytes, super.nameBytes.length);
        // Terminates the collection name as a cstring.
        writer.writeByte((byte)0);
        writer.writeInt(super.flags);
        selectors[currentIndex].writeTo(writer);
        updates[currentIndex].writeTo(writer);
        // Clearing cachedSize after advancing makes the next computeSize measure the next row's
        // documents.
        ++currentIndex;
        super.cachedSize = -1;
    }
}
