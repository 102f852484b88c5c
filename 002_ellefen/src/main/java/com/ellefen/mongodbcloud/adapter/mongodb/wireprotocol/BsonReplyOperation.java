package com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol;

import com.ellefen.mongodbcloud.adapter.mongodb.MongoDbErrors;
import com.ellefen.mongodbcloud.adapter.mongodb.network.WireInputBuffer;
import com.ellefen.mongodbcloud.adapter.mongodb.network.WireOutputBuffer;
import com.ellefen.mongodbcloud.sql.DriverException;
import com.ellefen.mongodbutil.BsonStringException;

/**
 * The format of an OP_REPLY message is:
 * <ul>
 * <li>  MsgHeader header; // standard message header
 * <li>  Int32 responseFlags; // bit vector - see details below
 * <li>  Int64 cursorID; // cursor id if client needs to do get more's
 * <li>  Int32 startingFrom; // where in the cursor this reply is starting
 * <li>  Int32 numberReturned; // number of documents in the reply
 * <li>  BSONObjects[] documents; // documents
 * </ul>
 *
 */
public class BsonReplyOperation extends WireMessage {
    static String revision = "$Revision: #1 $";

    public static final int CURSOR_NOT_FOUND_FLAG   = 0x01;
    public static final int QUERY_FAILURE_FLAG      = 0x02;
    public static final int SHARD_CONFIG_STALE_FLAG = 0x04;
    public static final int AWAIT_CAPABLE_FLAG      = 0x08;

    private int responseFlags;
    private long cursorId;
    private int numberReturned;
    WireInputBuffer reader;

    private MongoDbErrors errorHandler;

    private static final byte[] ERROR_FIELD_NAME = new byte[] { '$','e','r','r'};
    private static final byte[] CODE_FIELD_NAME = new byte[] { 'c','o','d','e'};

    public BsonReplyOperation(WireInputBuffer reader, MongoDbErrors handler) throws DriverException {
        super();
        this.errorHandler = handler;
        this.reader = reader;
    }

    public long getCursorId() {
        return this.cursorId;
    }

    /**
     * Fields are read in wire order, and the 4-byte startingFrom is skipped. If the query-failure
     * flag is set, the single reply document is parsed and an exception is always thrown.
     * Otherwise the documents are left unread in the reader.
     */
    public int readReply() throws DriverException {
        responseFlags = reader.readInt();
        cursorId = reader.readLong();
        reader.skip(4); // skip starting_offset
        numberReturned = reader.readInt();

        if (0 != (QUERY_FAILURE_FLAG & responseFlags)) {
            BsonDocumentParser parser = new BsonDocumentParser();
            reader.accept(parser);
            int[] offsets = parser.parseOffsets(ERROR_FIELD_NAME);
            BsonStringException cause = null;
            if (null != offsets) {
                String errorMessage = null;
                try {
                    byte[] buffer = parser.getBuffer();

                    // The string's int32 length prefix sits at offsets[1], so the text starts 4
                    // bytes later.
                    int length = BsonDocumentParser.readInt32(buffer, offsets[1]);
                    errorMessage = reader.connection.charsetConverter.decode(buffer, offsets[1]+4, offsets[2]-5);
                    offsets = parser.parseOffsets(CODE_FIELD_NAME);
                    int errorCode = null == offsets ? 0 : BsonDocumentParser.readInt32(parser.getBuffer(), offsets[1]);
                    throw errorHandler.fromBsonError("Request FAILED with error: " + errorMessage + ".", errorCode);
                }
                catch(BsonStringException e) {
                    cause = e;
                }
            }
            // Reached when "$err" is absent or its string could not be decoded.
            throw new DriverException(cause, "BSONReplyOperation.parseReply : Error processing server error", "HY000", -1);
        }

        return numberReturned;
    }

    /**
     * This reads the same header as readReply but skips the failure check.
     */
    public int readReplyHeader() throws DriverException {
        responseFlags = reader.readInt();
        cursorId = reader.readLong();
        reader.skip(4); // skip starting_offset
        numberReturned = reader.readInt();

        return numberReturned;
    }

        @Override
        public void writeTo(WireOutputBuffer writer) {
    }

    @Override
    final int computeSize() {
        // A reply is only read, and writeTo writes nothing, so its size is 0.
        super.cachedSize = 0;
        return super.cachedSize;
    }
}
