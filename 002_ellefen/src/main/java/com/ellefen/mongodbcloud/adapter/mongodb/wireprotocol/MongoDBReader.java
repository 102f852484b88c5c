/*
 * Speaks the MongoDB wire protocol for one session over a socket connection that several readers
 * may share. It encodes requests with a fresh request id, reads OP_REPLY batches and walks the
 * reply documents as rows, follows open server cursors with getMore and ends them with
 * kill-cursors. Queries, schema discovery (databases, collections, sampled columns), server info,
 * counts and write acknowledgement all use one sequence: reset, sendRequest, readBatch with
 * requestId - 1, then readRow for each document. Every method shares the cursor state fields
 * (batchSize, position, cursorId, resumeToken), so each reader follows one request's results at a
 * time. Before a new request goes out, sendRequest makes the previous reader copy its half-read
 * reply aside through compactBuffer.
 */
package com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol;

import com.ellefen.mongodbcloud.adapter.Command;
import com.ellefen.mongodbcloud.adapter.ErrorFactory;
import com.ellefen.mongodbcloud.adapter.metadata.MetaDataBase;
import com.ellefen.mongodbcloud.adapter.mongodb.BigIntConverter;
import com.ellefen.mongodbcloud.adapter.mongodb.IntegerConverter;
import com.ellefen.mongodbcloud.adapter.mongodb.MongoDBMetaTable;
import com.ellefen.mongodbcloud.adapter.mongodb.MongoDBQueryBounds;
import com.ellefen.mongodbcloud.adapter.mongodb.MongoDBResultReader;
import com.ellefen.mongodbcloud.adapter.mongodb.MongoDBSession;
import com.ellefen.mongodbcloud.adapter.mongodb.MongoDbErrors;
import com.ellefen.mongodbcloud.adapter.mongodb.QueryStatistics;
import com.ellefen.mongodbcloud.adapter.mongodb.ServerInfo;
import com.ellefen.mongodbcloud.adapter.mongodb.ProjectionFormatter;
import com.ellefen.mongodbcloud.adapter.mongodb.network.BufferedInputReader;
import com.ellefen.mongodbcloud.adapter.mongodb.network.SocketConnection;
import com.ellefen.mongodbcloud.adapter.mongodb.network.WireInputBuffer;
import com.ellefen.mongodbcloud.adapter.mongodb.network.WireOutputBuffer;
import com.ellefen.mongodbcloud.adapter.mongodb.schemainfo.NormalizedItem;
import com.ellefen.mongodbcloud.adapter.mongodb.schemainfo.SchemaNode;
import com.ellefen.mongodbcloud.adapter.query.Query;
import com.ellefen.mongodbcloud.adapter.schematool.CatalogInfo;
import com.ellefen.mongodbcloud.adapter.schematool.ColumnInfo;
import com.ellefen.mongodbcloud.adapter.schematool.DatabaseInfo;
import com.ellefen.mongodbcloud.adapter.schematool.SchemaTool;
import com.ellefen.mongodbcloud.adapter.schematool.TableDef;
import com.ellefen.mongodbcloud.sql.SqlException;
import com.ellefen.mongodbutil.BsonStringException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MongoDBReader implements SchemaTool
{
	  	/**
	  	 * Same as the two-argument constructor, but also keeps a statistics object. closeCursor
	  	 * writes the batch size into its nativeRowsFetched field, and reset resets it.
	  	 */
	  	public MongoDBReader(MongoDBSession session, SocketConnection connection, QueryStatistics parent)
	  	{
	  		this(session, connection);
	  		this.parent = parent;
	  	}
	  	
	    /**
	     * Takes the error factory from the session and the connection's current input reader.
	     * sendRequest fetches that reader again before each request, because compactBuffer may
	     * have replaced this reader's buffer with its private pending one.
	     */
	    public MongoDBReader(MongoDBSession session, SocketConnection connection)
	    {
	    	this.connection = connection;
	    	this.session = session;
	    	this.errorFactory = session.getErrors();
	        this.buffer = this.connection.getInputReader();
	    }

	    /**
	     * Always throws SqlException with SQL state HY000 and vendor code -1.
	     */
	    public int readSchemaRow(String[] indexHolder) throws SqlException
	    {
	        throw new SqlException(null, "readSchemaRow not yet implemented", "HY000", -1);
	    }

	    public void readRow(BsonDocumentParser parser) throws SqlException
	    {
	    	// Rows come from the current batch until position reaches batchSize. After that, if
	    	// the server cursor is still open, getMore fetches the next batch, which resets
	    	// position to 0, and its first document is read. With the batch used up and cursorId 0,
	    	// or when the next batch is empty, the parser is left untouched, so callers check
	    	// position and cursorId themselves.
	    	if(position < batchSize)
	    	{
	    		// accept fills the parser with the next document from the reply buffer, and
	    		// position counts the documents consumed. Example: with batchSize 3, the fourth
	    		// call finds position at 3 and turns to getMore.
	    		buffer.accept(parser);
	    		position++;
	    		return;
	    	}
	    	
	    	if(cursorId != 0)
	    	{
	    		// getMore returns the new batch size. A result of 0 means the cursor had nothing
	    		// more, and readBatch has already set both position and batchSize to 0.
	    		if (0 == this.getMore())
	    			return;
	    		buffer.accept(parser);
	    		position++;
	    	}
	    }

	    /**
	     * The number recorded in the statistics is the size of the last batch read, not a running
	     * total across batches.
	     */
	    public void closeCursor() throws SqlException
	    {
	    	if(null != parent)
	          parent.nativeRowsFetched = batchSize;
	    	
	    	// A cursor id of 0 means the server has already closed the cursor, so no message is
	    	// sent.
	    	if (cursorId == 0)
	    		return;
	        
	        // The message is sent with writeRequest, which neither claims the connection's
	        // lastMessage nor reads a reply. cursorId keeps its value until the next reset.
	        KillCursorsMessage message = new KillCursorsMessage();
	        message.addId(cursorId);
	        writeRequest(message);
	    }

	    /**
	     * Clears per-request cursor state before a new request. batchSize is left as it is; every
	     * caller in this class sets it through readBatch before reading rows.
	     */
	    protected void reset()
	    {
	    	query = null;
	    	position = 0;
	    	resumeToken = null;
	    	cursorId = 0;
	    	if(null != parent)
	    		parent.reset();
	    }
	    
	    
	    protected void sendRequest(WireMessage message) throws SqlException
	    {
	    	//Discard any partially-read messages from earlier
	        if (connection.lastMessage != null)
	        {
	            if (this == connection.lastMessage)
	                this.buffer.discardRemaining();
	            else
	                connection.lastMessage.compactBuffer();
	        }
	        //We are starting a new message, so we are the last message
	        connection.lastMessage = this;
	        // Fetches the connection reader again, replacing any pendingBuffer this reader was
	        // using after an earlier compactBuffer.
	        this.buffer = connection.getInputReader();
	        
	        // A message that returns bytes makes them the resume token that later getMore requests
	        // send. A message that returns null leaves the previous token in place.
	        byte[] resume = message.getBytes();
	        if(null != resume)
	        	this.resumeToken = resume;
	        
	        WireOutputBuffer output = connection.getOutputWriter();
	        // Reserves room for the header plus the message body. responseTo is written as -1
	        // because this is a request, not a reply.
	        output.reserve(headerLength + message.getSize());
	        
	        // requestId is post-incremented, so callers find this request's id as requestId - 1
	        // when they check the reply header.
	        int thisRequestId = requestId++;
	        output.writeInt(thisRequestId); // RequestID
	        output.writeInt(-1); // ResponseTo
	        message.writeTo(output);
	        output.flush();
	        // Resets the input buffer so the reply to this request is read from a clean start.
	        buffer.reset();
	        
	    }
	    
	    /**
	     * Encodes the message exactly as sendRequest does, but does not settle another reader's
	     * partial reply or reset the input buffer. It is used for kill-cursors and for write
	     * messages, whose outcome checkWriteError then requests through sendRequest.
	     */
	    private final void writeRequest(WireMessage message) throws SqlException
	    {
	        byte[] resume = message.getBytes();
	        if(null != resume)
	        	this.resumeToken = resume;
	        
	        WireOutputBuffer output = connection.getOutputWriter();
	        output.reserve(headerLength + message.getSize());
	        
	        int thisRequestId = requestId++;
	        output.writeInt(thisRequestId); // RequestID
	        output.writeInt(-1); // ResponseTo
	        message.writeTo(output);
	        output.flush();
	    }
	    
	    
	    /**
	     * If a "partial" message has been read from the server, we need to keep it for later
	     * So, we copy all remaining data in the buffer into a second buffer, 
	     * and then throw out the original buffer (so that unread data in the 
	     * socket comes in in the fresh buffer)
	     * @throws SqlException 
	     * 
	     */
	    public void compactBuffer() throws SqlException
	    {
	        // buffered is data already pulled from the socket but not yet consumed; unread is the
	        // rest of the current message still waiting in the socket. Example: a 1000-byte
	        // message with 600 bytes pulled and 450 consumed gives buffered 150 and unread 400.
	        int buffered = buffer.limit - buffer.readPos;
	        int unread = buffer.messageLength - buffer.bytesRead;
	        // Nothing is left of the message, so the connection is released and this reader goes
	        // back to the connection's shared reader.
	        if (buffered == 0 && unread == 0)
	        {
	            connection.lastMessage = null;
	            this.buffer = connection.getInputReader();
	            return;
	        }

	        // The pending reader is created once and rewound when it is reused.
	        if (pendingBuffer == null)
	            pendingBuffer = new BufferedInputReader(connection, 24);
	        else 
	            pendingBuffer.rewind();
	        // Copying messageLength and bytesRead keeps the pending reader's message accounting in
	        // step with the original buffer.
	        pendingBuffer.messageLength = buffer.messageLength;
	        pendingBuffer.bytesRead = buffer.bytesRead;
	        if (buffered > 0)
	        {
                // The consumed prefix is dropped: the unconsumed bytes move to the start of the
                // pending buffer, and limit marks their end.
                System.arraycopy(buffer.buffer, buffer.readPos, pendingBuffer.buffer, 0, buffered);
                pendingBuffer.limit = buffered;
	        }
	        // The rest of the message is pulled from the socket now, so it cannot mix with the
	        // reply to the next request.
	        if(unread > 0)
	        {
	        	pendingBuffer.fill(buffer.input, unread);
	        	//fill read data directly from the socket
	        }
	        
	        this.connection.lastMessage = null; // The connection is now free

	        this.buffer = pendingBuffer;
	    }

	    // In MongoDB, query commands are just queries
	    public int executeQuery(Query query) throws SqlException 
	    {
	    	reset();
	    	this.query = query;
	    	boolean success = false; 
	    	int fetchSize = 0;
	    	long startTime = 0;
	    	// startTime stays 0 unless request logging is on, and the finally block skips logging
	    	// when it is 0. Failed requests are logged too, with success false.
	    	if(session.logFormatter.isEnabled())
	    		startTime = System.currentTimeMillis();

	    	try
	    	{
	    		// The three flags are cleared first, so a null query, or one without adapter data,
	    		// runs as a plain query with no aggregation check.
	    		this.isQueryResult = false;
	    		this.aggregationFallback = false;
	            this.hasHavingClause = false;
	        	if (null != query) 
	            {
	        		Object payload = query.getAdapterData();	
	        		if(null != payload)
	        		{
	        			// Adapter data marks a query built by this adapter. hasHavingClause is set
	        			// when an end key is present, and readBatch uses it to decide whether an
	        			// empty aggregation result is acceptable.
	        			MongoDBQueryBounds queryBounds = (MongoDBQueryBounds)payload;
	        			this.isQueryResult = true;

	        			// On servers 2.6.0 and newer the reply is checked for an aggregation failure,
	        			// so that the query can be re-run using a different strategy.
	        			if (session.getReplicaSet().getServerVersionNumber() >= 20600) 
	        			{
	        				this.aggregationFallback = true;
	        			}

	        			// Check to see if we have implemented a "Having" clause.
	        			if (queryBounds.getEndKey() != null)
	        			{
	        				this.hasHavingClause = true;
	        			}
	        		}
	            }
	        	
	        	// Send request
	        	QueryMessage qm = new QueryMessage(session, query, isQueryResult); 
	            sendRequest(qm);
	
	            // Establish the kind of message we're expecting in response.
	            int expectedRequestId = requestId - 1;
	
	            // Read results from the wire
	            fetchSize = readBatch(expectedRequestId);
	            success = true;
	            return fetchSize;
	    	}
	    	finally
	      {
	    		if(0 != startTime)
	    		{
	    			session.logFormatter.record(success, startTime)
	    			.add("cursorID", this.cursorId)
	    			.add("fetchSize", session.getNativeFetchSize())
	    			.add("count", fetchSize)
	    			.log("BSONRequest.executeQuery"); 
	    		}
	      }    			
	    }
	    

	    /**
	     * Sends the insert with writeRequest, then confirms it with getLastError on the target
	     * table's database. checkWriteError throws on a reported error, and its reset clears the
	     * cursor state.
	     */
	    public void runCommand(Command command) throws SqlException 
	    {
	    	reset();
	        
	    	writeRequest(new InsertMessage(session, command));

	        // Wait for the result 
	        checkWriteError(((MongoDBMetaTable) command.table.getNativeTable()).getDatabase().getName());
	    }
	    
	    /**
	     * Writes the message once per selector and adds up the n values from each getLastError
	     * reply. Example: three selectors that match 2, 0 and 5 documents return 7.
	     */
	    public int runUpdateBatch(Command command) throws SqlException
	    {
	    	reset();
	    	int updated = 0;
	    	BsonUpdateOperation message = new BsonUpdateOperation(session,command);
	    	// The update message may actually contain more than one
	    	// update operation, so the number of selectors is the number of messages
	    	for(int i=0; i < message.selectors.length; i++)
	    	{
	    		writeRequest(message);
	    		updated += checkWriteError(((MongoDBMetaTable) command.table.getNativeTable()).getDatabase().getName());
	    	}
	    	return updated;
	    }
	    
	    /**
	     * Follows the runUpdateBatch pattern: one write and one getLastError for each document in
	     * the batch message, returning the summed count.
	     */
	    public int runDeleteBatch(Command command) throws SqlException
	    {
	    	reset();
	    	int deleted = 0;
	    	DocumentBatchMessage message = new DocumentBatchMessage(session,command);
	    	for(int i=0; i < message.documents.length; i++)
	    	{
	    		writeRequest(message);
	    		deleted += checkWriteError(((MongoDBMetaTable) command.table.getNativeTable()).getDatabase().getName());
	    	}
	    	return deleted;
	    }
	    
	    /**
	     * Determines whether the currently-connected server requires authentication
	     * by running a query and checking the reply for an authorization error.
	     * The result is stored in the session, so this is only done while it is not yet known.
	     * @param byName
	     * @throws SqlException
	     */
	    public void loadSessionInfo(final String byName) throws SqlException
		{
			// Runs only while the session's flag is null; once the flag is set, later calls send
			// nothing.
			if(null == session.getAuthEnabledFlag())
			{
				QueryMessage message = new QueryMessage(session);
				message.setCollectionQuery(byName);
				this.sendRequest(message);
				int expectedRequestId = requestId - 1;
		        // Opcode 1 is OP_REPLY. checkHeader compares it and the expected request id with
		        // the reply header.
		        int replyOpCode = 1; 

				this.buffer.checkHeader(replyOpCode, expectedRequestId);
				BsonReplyOperation reply = new BsonReplyOperation(this.buffer, this.errorFactory);

		        this.position = 0;
		        // Here readReplyHeader supplies the batch size, where readBatch uses readReply.
		        // position is reset so that readRow takes the first document.
		        this.batchSize = reply.readReplyHeader();
		        this.cursorId = reply.getCursorId();
		         
		        BsonDocumentParser parser = new BsonDocumentParser();
		        this.readRow(parser);
		        // An empty parser buffer means no document came back, which is taken to mean no
		        // authentication is required.
		        if(0 == parser.buffer.length)
		        {
		        	session.setAuthEnabled(false);
		        }
		        else
		        {
		            byte[] buffer = parser.getBuffer();
		            int[] range = null;
		            // Only a $err field decides the flag: its text goes to isAuthorizationError. A
		            // reply without $err also sets the flag to false.
		            if(null != (range = parser.parseOffsets(DOLLAR_ERR_KEY)))
		            {
						String errorText = new String(buffer, range[1], range[2]);
						session.setAuthEnabled(MongoDbErrors.isAuthorizationError(errorText));
		            }
		            else
		            	session.setAuthEnabled(false);
		        }
	        }		
		}
	    
	    // Checks whether the value at the given range is the double 1.0
	    protected boolean isOkReply(byte[] buffer, int[] range)
		{
			// A null range, which parseOffsets gives for a missing ok field, is not ok. Otherwise
			// all eight value bytes must match exactly.
			if(null != range
					&& buffer[range[1]] == 0
			 		&& buffer[range[1] + 1] == 0
			 		&& buffer[range[1] + 2] == 0
			 		&& buffer[range[1] + 3] == 0
			 		&& buffer[range[1] + 4] == 0
			 		&& buffer[range[1] + 5] == 0
			 		&& buffer[range[1] + 6] == -16
			 		&& buffer[range[1] + 7] == 63)
		    	 	return true;
			return false;
		}

	    protected int readBatch(int reqId) throws SqlException
	    {
	        // Checks the reply header against opcode 1 and the expected request id. readReply then
	        // yields the number of documents in this reply, and position starts at 0 for readRow.
	        this.buffer.checkHeader(1, reqId);
	        BsonReplyOperation reply = new BsonReplyOperation(this.buffer, this.errorFactory);

	        this.position = 0;
	        this.batchSize = reply.readReply();

	        // If aggregation fallback is enabled, check the response for an error or an unexpected
	        // empty result. In that case an exception is thrown so that the query can be re-run
	        // using a different strategy.
	        if(aggregationFallback) {
	        	// We are no longer in the aggregation area, so reset the flag
	        	aggregationFallback = false;
	        	
	        	if (0 < this.batchSize)
	        	{
	        		String errorMessage = "";
	        		
	        		// Read from the buffer.
	        		BsonDocumentParser parser = new BsonDocumentParser();
	        		// The aggregate reply is a single command document, and reading it moves
	        		// position to 1.
	        		this.readRow(parser);

	        		byte[] buffer = parser.getBuffer();
	        		// check for success case
	        		int[] range = parser.parseOffsets(OK_KEY);
	        		if(isOkReply(buffer, range))
	        		{
	        			
	        			// Get cursor ID
	        			range = parser.parseOffsets(CURSOR_KEY);
	        			// Narrows the parser to the cursor sub-document, so that id and ns are
	        			// looked up inside it.
	        			parser.setBuffer(buffer, range);
	        			range = parser.parseOffsets(ID_KEY);
	        			if (range == null) 
	        			{
	                        // When the cursor doesn't have an id field, that means
	                        // that we have received an error style response.  Parse
	                        // out the error message and code, log them along
	                        // with the fallback warning message, and throw an exception
	        				
	        				range = parser.findOffsets(MongoDBResultReader.errmsgKey, null);
	                        if (range != null) 
	                        {
	                        	errorMessage = ProjectionFormatter.INSTANCE.format(parser.getBuffer(), range, session.getCharsetConverter(), session, null, null);
	                        }
	                        
	        				// The code field is looked up only when FINE logging is on, because it
	        				// is used only in the log line.
	        				Logger logger = session.getLogger();
	        				if (logger.isLoggable(Level.FINE)) 
	        				{
	        					int errorCode = 0;
	        					range = parser.findOffsets(MongoDBResultReader.codeKey, null);
	        					if (range != null) 
	        					{
	                                errorCode = IntegerConverter.ErrorCodeReader.read(parser.getBuffer(), range, session.getCharsetConverter(), session, null, null);
	                            }
	        					logger.logp(Level.FINE, logger.getName(), "MongoDBReader.read()", "The aggregation framework request sent to the server resulted in a reply containing the following error: \"" + errorMessage + ", code:" + errorCode + "\". Re-executing the query using a different strategy...");
	                        }
	        				
	        				// Reset filter parameters.
	        				if (null != query) 
	        				{
	        					// Before error 9548 is thrown, each session counter is decremented
	        					// once for each clause the query has.
	        					if (query.hasSkip) 
	        					{
	        						int skip = this.session.getSkipCount();
	        						this.session.setSkipCount(skip - 1);
	        					}
	        					if (query.hasLimit) 
	        					{
	        						int limit = this.session.getLimitCount();
	        						this.session.setLimitCount(limit - 1);
	        					}
	        					if (query.hasOffset) 
	        					{
	        						int sortCount = this.session.getSortCount();
	        						this.session.setSortCount(sortCount - 1);
	        					}
	        				}
	                        
	                        // Throw an exception to abort.
	        				throw ErrorFactory.create(9548);
	        			}

	        			// cursor.id is read as a 64-bit integer at the value offset.
	        			this.cursorId = BsonDocumentParser.readInt64(buffer, range[1]);
	        			
	        			// Get cursor resume token (namespace).
	        			range = parser.parseOffsets(NS_KEY);
	        			// ns is a BSON string: a 4-byte length, the bytes, then a trailing NUL.
	        			// range[1] + 4 skips the length, and range[2] - 5 drops both the length
	        			// and the NUL. Example: ns 'shop.orders' has range[2] 16 and yields 11
	        			// bytes.
	        			this.resumeToken = new byte[range[2] - 5];
	        			System.arraycopy(buffer, range[1] + 4, this.resumeToken, 0, range[2] - 5);
	        			
	        			boolean emptyResult = false;
	        			// With an open cursor, getMore fetches the rows, and its nested readBatch
	        			// replaces batchSize with that batch's count. A cursor id of 0 is treated
	        			// as an empty result.
	        			if (0 != this.cursorId) {
	        				this.getMore();
	        				if(0 == this.batchSize)
	        				{
	        					emptyResult = true;
	        				}
	        			} else {
	        				emptyResult = true;
	        			}

	        			if (emptyResult) {
	        				Logger logger = session.getLogger();
	        				
	        				if (!this.hasHavingClause) {
	        					
	        					// Our revised query met with failure, so throw an exception.
	        					if (logger.isLoggable(Level.FINE)) {
	        						logger.logp(Level.FINE, logger.getName(), "MongoDBReader.read()", "The aggregation framework request sent to the server resulted in no rows returned. The query did NOT include a HAVING clause, so an empty result set is unexpected. Re-executing the query using a different strategy...");
	        					}
	        					throw ErrorFactory.create(9548);
	        				} else {
	        					
	        					// Empty result set is supported due to HAVING clause.
	        					if (logger.isLoggable(Level.FINE)) {
	        						logger.logp(Level.FINE, logger.getName(), "MongoDBReader.read()", "The aggregation framework request sent to the server resulted in no rows returned. The query DID include a HAVING clause, so an empty result set is valid.");
	        					}

	        					// Forget about this query. We are through.
	        					this.batchSize = 0;
	        				}
	        			}
	        		}
	        		else
	        		{
	        	    	// Check for an error message
	        			range = parser.parseOffsets(ERRMSG_KEY);
	        			if (null != range)
	        			{
	        				// A null value (type 10) carries no message
	        				if (BsonType.TYPE_NULL != buffer[range[0]])
	        				{
		        				// The error text is taken raw from the string value bytes. Any
		        				// non-null errmsg throws error 9548, except 'need to login' on
		        				// servers numbered below 20400; that reply falls through with its
		        				// document already consumed.
		        				errorMessage = new String(buffer, range[1] + 4, range[2] - 5);
		        				if (session.getReplicaSet().getServerVersionNumber() >= 20400 || !errorMessage.equals("need to login")) 
	        					{
			        				throw ErrorFactory.create(9548);
	        					}
	        				}
	        			} 
	        		}
	        	}
	        	
	            // Reset agg flag
	            aggregationFallback = false;
	        }
	        else {
	        	// A plain reply carries the cursor id in its header. The batch count is also added
	        	// to session.sizeLimit.
	        	this.cursorId = reply.getCursorId();
	        	this.session.sizeLimit += this.batchSize;
	        }
	        // The session's maxRowsOption is incremented once for every reply read, including each
	        // getMore reply.
	        this.session.maxRowsOption += 1;
	        return this.batchSize;
	    }

	    public int getMore() throws SqlException
	    {
	    	// Once the server cursor is closed there is nothing to fetch, so this returns 0
	    	// without changing position or batchSize.
	    	if(this.cursorId == 0)
	    		return 0;
	    	
	    	boolean success = false; 
	    	int fetchSize = 0;
	    	long startTime = 0;
	    	// The id is captured before the request because readBatch overwrites cursorId with the
	    	// value from the reply. The log should show the cursor that was asked for.
	    	long cursor = this.cursorId;
	    	if(session.logFormatter.isEnabled())
	    		startTime = System.currentTimeMillis();

	    	try
	    	{
		    	// Send request
		        sendRequest(new GetMoreMessage(resumeToken, this.cursorId, this.session.getNativeFetchSize()));
		
		        // Establish the kind of message we're expecting in response.
		        int expectedRequestId = requestId - 1;
		
		        // Read results from the wire
		        fetchSize = readBatch(expectedRequestId);
	
		        success = true;
	    	}
	        finally
	        {
	        	if(0 != startTime)
	        	{
	        		session.logFormatter.record(success, startTime)
	        		.add("cursorID", cursor)
	        		.add("fetchSize", session.getNativeFetchSize())
	        		.add("count", fetchSize)
	        		.log("BSONRequest.getMoreResults"); 
	        	}	    	        
	    	}

	        return fetchSize;
	    }

	    public void selectDatabase(String schema) throws SqlException
	    {
	    }	    
	    
	    public void cancel() throws SqlException
	    {
	    }

	    /**
	     * Always throws SqlException with SQL state HY000.
	     */
	    public void prepareQuery(String soql) throws SqlException
	    {
	        throw new SqlException(null, "prepareQuery not yet implemented", "HY000", -1);
	    }

	    /**
	     * Always throws SqlException with SQL state HY000.
	     */
	    public HashMap<String, ArrayList<String>> getProtocolVersions() throws SqlException
	    {
	        throw new SqlException(null, "getProtocolVersions not yet implemented", "HY000", -1);
	    }
	    
	    /**
	     * Always throws SqlException with SQL state HY000.
	     */
	    public String getApiVersion() throws SqlException
	    {
	        throw new SqlException(null, "getApiVersion not yet implemented", "HY000", -1);
	    }
	    
	    /**
	     * Collect a list of all databases available in the remote mongoDB
	     * @throws SqlException
	     */
	    @Override
		public ArrayList<DatabaseInfo> getDatabases() throws SqlException
		{
	    	int code = 0;
	    	ArrayList<DatabaseInfo> list = new ArrayList<DatabaseInfo>();
	        this.reset();
	        
	        QueryMessage message = new QueryMessage(session);
	        // listDatabases is a command, so the reply is a single document that holds a databases
	        // array.
	        message.setListDatabasesCommand();
	        this.sendRequest(message);
	        
	        this.readBatch(requestId - 1);
	    	
	    	if (0 < this.batchSize)
	    	{
	    	    BsonDocumentParser parser = new BsonDocumentParser();
		        // Only the first document is read, and its databases field is walked one element
		        // at a time.
		        this.readRow(parser);
	            int[] range = parser.parseOffsets(DATABASES_KEY); // databases
	        	BsonDocumentParser elements = new BsonDocumentParser();
	        	byte[] buffer = parser.getBuffer();
	            if(null != range)
	            {
	                elements.setBuffer(buffer, range);
	                BsonDocumentParser element = new BsonDocumentParser();
	                int[] offsets = new int[3];
	                // offsets receives each element's type offset, value offset and value length,
	                // the same triple that parseOffsets returns.
	                while(elements.nextElement(offsets))
	                {
	                    // only embedded documents (type 3) describe a database
	                    if(BsonType.TYPE_OBJECT != buffer[offsets[0]])
	                    	continue;

	                    element.setBuffer(buffer, offsets);  // track this "database" instance
	                    // A name must be a BSON string. A name that fails to decode is skipped
	                    // instead of failing the whole listing.
	                    if(null != (range = element.parseOffsets(NAME_KEY)) // name
	                            && BsonType.TYPE_STRING == buffer[range[0]]) {
	                    	
		                	String name = null;
							try 
							{
								// range[1] + 4 and range[2] - 5 cut the length prefix and the
								// trailing NUL from the string value.
								name = connection.charsetConverter.decodeString(buffer, range[1] + 4, range[2] - 5);
							} catch (BsonStringException e) {
								name = null;
							}
							if(null != name)
								list.add(new DatabaseInfo(name.toString(), this, session.isUseNative()));	                    	
	                    }
	                }
	            }
	            else if(null != (range = parser.parseOffsets(ERRMSG_KEY))) 
	            {
					// A reply without a databases field is checked for errmsg. Only authorization
					// errors throw, with the code field when present; any other error leaves the
					// list empty.
					String errorText = new String(buffer, range[1] + 4, range[2] - 5);
					if(MongoDbErrors.isAuthorizationError(errorText))
					{
						if(null != (range = parser.parseOffsets(CODE_KEY)))
							code = BsonDocumentParser.readInt32(buffer, range[1]);
						throw errorFactory.fromBsonError("Could not access \"admin\" database on server: " + errorText + ".", code);
					}				
	            }
	    	}
	    	
			// Each listed database is registered with the session before sorting. The filter then
			// hides entries instead of removing them.
			if(null != list)
				for (DatabaseInfo database : list) 
			  		  session.authenticateDatabase(database.getName(), false);
			
			// Sorting relies on the natural ordering of DatabaseInfo.
			Collections.sort(list);
			applyDatabaseFilter(list);			
			
			return list;
		}
	    
		/**
		 * If a value was provided for extra parameter, use that as a filter for the list
		 * The extra option should be a comma separated list of databases
		 * The list may optionally include collections
		 * @param list
		 */
		private final void applyDatabaseFilter(ArrayList<DatabaseInfo> list)
		{
			// The filter text comes from session.getSampleSet. A null or empty value, or an empty
			// list, leaves every database visible.
			String extra = session.getSampleSet();
			
			if (null == extra || extra.length() <= 0 || list.size() <= 0) {
				return;
			}
			
			// Example: 'sales,hr.staff' gives {sales, hr}, so a database named audit is hidden
			// while sales and hr stay visible.
			HashSet<String> requestedSet = parseNamespaceSet(extra);

			// The "*" option means "show all user databases", so no filtering is applied.
			if (requestedSet.contains("*") == true) {
				return;
			} else {
				// Iterate through the list provided.
				for (DatabaseInfo database: list) 
				{
					if (requestedSet.contains(database.getName()) == false) {
						database.setVisible(false);
					}
				}
			}
		}
		
		/**
		 * Parses a comma separated namespace list from the extra options. Namespaces can either be database names,
		 * or the combination of database.collection.
		 * @param source The string to parse.
		 * @return A set of strings containing distinct database names.
		 */
		public static HashSet<String> parseNamespaceSet(String source)
		{
			HashSet<String> set = new HashSet<String>();

			// Parse the list of namespaces the user is interested in embedding.
			int comma;
			// Walks the input one item at a time, from start to the next comma. Example: 'a,b.c'
			// takes 'a', because the dot at 3 lies past the comma at 1, and then 'b'. 'x,' yields
			// just {x}, since the loop ends at the trailing comma.
			int start = 0;
			int length = source.length();
			// Items are not trimmed, so 'a, b' gives 'a' and ' b'.
			while (start < length) {
				// Find comma.
				comma = source.indexOf(',', start);
				if (0 > comma) {
					// No commas at all, just consume the rest of the string.
					comma = length;
				}
				
				// Locate dot between namespaces.
				int dot = source.indexOf('.', start);
				// A blank item, such as the first item of ',x' or the item '.coll', becomes '*',
				// which makes applyDatabaseFilter show everything.
				String namespace = null;
				
				// No dots found at all, just consume entire namespace item.
				if (0 > dot) {
					namespace = source.substring(start, comma);
				} else {
					
					// Dot discovered.
					// Does the dot come before or after the comma?
					if (dot < comma) {
						
						// Dot is included.
						namespace = source.substring(start, dot);
					} else {
						
						// Dot is excluded.
						namespace = source.substring(start, comma);
					}
				}

				// If the namespace name is blank, that is considered the wildcard...so store the wildcard character instead.
				if (namespace.length() == 0) {
					// Set the wildcard character to include everything. "*" is our wildcard character.
					set.add("*");
				} else {
					// Add the namespace to the set.
					set.add(namespace);
				}
				
				// Advance past the comma.
				start = comma + 1;
			}
			
			// If we end up with an empty set, assume wildcard ("*").
			if (set.size() == 0) {
				set.add("*");
			}
			
			return set;
		}
		    
	    @Override
		public CatalogInfo getCatalogs() throws SqlException 
		{
	    	// Returns null.
	    	return null;
		}
	    
	    private final boolean isUserCollection(String name)
	    {
	    	// Rejects a name that contains '$', 'system.indexes' or 'oplog.rs' anywhere in it, so
	    	// 'orders$v' is dropped as well.
	    	return (false == name.contains("$")
	    			&& false == name.contains("system.indexes")
	    			&& false == name.contains("oplog.rs"));
	    }
	    
	    
	    
	    @Override
		public ArrayList<com.ellefen.mongodbcloud.adapter.schematool.TableDef> getTables(DatabaseInfo database) throws SqlException 
		{
	    	// Servers older than 3.0 use the legacy listing, newer ones the collection listing command.
	    	if(session.getReplicaSet().getServerVersionNumber() < 30000) {
	    		return getTablesLegacy(database);
	    	} 
	    	else {
	    		return getTablesAggregated(database);
	    	}	    	
		}
	    
	    
	    public ArrayList<TableDef> getTablesLegacy(DatabaseInfo database) throws SqlException 
	    {
			ArrayList<TableDef> list = new ArrayList<TableDef>();
	        reset();
	        
	        QueryMessage message = new QueryMessage(session);
	        // Queries the database's system namespaces. Each result document has a name field
	        // whose text after its first dot is taken as the collection name.
	        message.setSystemNamespacesOf(database);
	        sendRequest(message);
	
	    	// A reply that names a database differing only in case is rethrown as an invalid
	    	// schema name. Other errors propagate unchanged.
	    	try {
	    		readBatch(requestId - 1);
	    	}
	    	catch(SqlException e) {
	    		
	    		// Did the SQL exception contain a "db already exists with different case" string?
	    		if (e.getMessage().contains("db already exists with different case")) {
					throw errorFactory.fromBsonError("Invalid schema name: " + e.getMessage(), -1);
	    		}

	    		// Re-throw exception.
	    		throw e;
	    	}
	    	
	    	if (0 < this.batchSize)
	    	{
	    	    BsonDocumentParser parser = new BsonDocumentParser();
		        this.readRow(parser);
		        int[] range = parser.parseOffsets(NAME_KEY); // collection name
		        byte[] buffer = parser.getBuffer();
		        parser.setBuffer(buffer, range);
		        String name = null;
	    		// Handles the current document, then reads the next one. The loop stops when the
	    		// batch is used up and the cursor is closed, when a getMore returns nothing, or
	    		// when a name fails to decode.
	    		while(true)
	    	    {
	                if (null != range)
	                {
	                	try 
	                	{
							name = connection.charsetConverter.decodeString(buffer, range[1] + 4, range[2] - 5);
						} catch (BsonStringException e) {
							break;
						}
    		            // A split with limit 2 keeps everything after the first dot, so
    		            // 'shop.orders.archive' becomes 'orders.archive'. A name with no dot is
    		            // kept whole.
    		            String[] parts = name.toString().split("\\.", 2);
    		            if(2 == parts.length)
    		            	name = parts[1];
    		            else
    		            	name = parts[0];
    		            // Now only pick collections that have a user-defined name 
    		            // \$ is used within index name
    		            if(isUserCollection(name))
    		            	list.add(new NormalizedItem(name, database, this, session.isUseNative()));
	                }
	    		    if(!(position < this.batchSize || this.cursorId != 0))
	                	break;
	                this.readRow(parser);
	                if (0 == this.batchSize)
	                	break; // an empty last batch: the parser still holds the previous name
	                range = parser.parseOffsets(NAME_KEY);
	                buffer = parser.getBuffer();
	    	    }
	    	}
			return list;
		}

	    public ArrayList<TableDef> getTablesAggregated(DatabaseInfo database) throws SqlException 
	    {
			ArrayList<TableDef> list = new ArrayList<TableDef>();
	        reset();
	        
	        QueryMessage message = new QueryMessage(session);
	        // The listCollections reply holds ok and a cursor sub-document with id, ns and a
	        // firstBatch array of collection documents.
	        message.setListCollectionsCommand(database);
	        sendRequest(message);
	
	    	try {
	    		readBatch(requestId - 1);
	    	}
	    	catch(SqlException e) {
	    		
	    		// Did the SQL exception contain a "db already exists with different case" string?
	    		if (e.getMessage().contains("db already exists with different case")) {
					throw errorFactory.fromBsonError("Invalid schema name: " + e.getMessage(), -1);
	    		}

	    		// Re-throw exception.
	    		throw e;
	    	}

	    	if (0 < this.batchSize)
	    	{
	    		String errorMessage = "";
	    		
	    	    BsonDocumentParser parser = new BsonDocumentParser();
		        this.readRow(parser);
		        
		        byte[] buffer = parser.getBuffer();
		        int[] range =  parser.parseOffsets(OK_KEY);
		        // check for success case
		        if(isOkReply(buffer, range))
		        {
					// Get cursor ID
					range = parser.parseOffsets(CURSOR_KEY);
					// Narrows the parser to the cursor sub-document; the loop below narrows it
					// again to each collection document.
					parser.setBuffer(buffer, range);
					range = parser.parseOffsets(ID_KEY);
					if(null != range)
					{
						// We have a cursor ID, retrieve it.
						this.cursorId = BsonDocumentParser.readInt64(buffer, range[1]);
						
			        	// Get cursor resume token (namespace).
			        	range = parser.parseOffsets(NS_KEY);
			        	// Strips the length prefix and the NUL from ns to form the resume token,
			        	// as readBatch does.
			        	this.resumeToken = new byte[range[2] - 5];
			        	System.arraycopy(buffer, range[1] + 4, this.resumeToken, 0, range[2] - 5);										
						
						// Jump to firstBatch
						range = parser.parseOffsets(FIRST_BATCH_KEY); // firstBatch array
						// Collection documents are read only when firstBatch is an array.
						if(BsonType.TYPE_ARRAY == buffer[range[0]]) {
							
							BsonDocumentParser firstBatch = new BsonDocumentParser();
							firstBatch.setBuffer(buffer, range);
							int[] offsets = new int[3];
							
							String name = null;
							// hasNext guards each call to nextElement. A name that fails to decode
							// is skipped with continue.
							while(firstBatch.hasNext())
							{
								firstBatch.nextElement(offsets);
								// decode the 'document' first
								parser.setBuffer(buffer, offsets);
								
								// get the name out of it
								if (null != (range = parser.parseOffsets(NAME_KEY))) // name
								{
	                            	try 
	                            	{
										name = connection.charsetConverter.decodeString(buffer, range[1] + 4, range[2] - 5);
									} catch (BsonStringException e) {
										name = null;
										continue;
									}
	    		                    if(isUserCollection(name))
	    		                    	list.add(new NormalizedItem(name, database, this, session.isUseNative()));
								}
							}
						}
					}
					
					// If there's a cursor, we need to discover its contents as well
    				if(0 != cursorId) {
    					// With an open cursor, the first readRow finds position 1 at batchSize 1
    					// and so calls getMore. Later batches then arrive as plain replies, and
    					// each of their documents carries a name.
    					BsonDocumentParser parser2 = new BsonDocumentParser();
    					this.readRow(parser2);
    					String name = null;
						// Read the next document result from the server, either because we have more "firstBatch"
	    	    		// remaining, or because the cursor has added more results.
	    	    		while(true) 
	    	    		{
	    	    			range = parser2.parseOffsets(NAME_KEY); // name
	    	    			buffer = parser2.getBuffer();
	    	                if (null != range)
	                        {
	                        	try 
	                        	{
									name = connection.charsetConverter.decodeString(buffer, range[1] + 4, range[2] - 5);
								} catch (BsonStringException e) {
									name = null;
								}
							    if(null != name && isUserCollection(name))
							    	list.add(new NormalizedItem(name, database, this, session.isUseNative()));
	                        }

	    	    			// Reading continues while the batch still has documents or the cursor
	    	    			// is open. An empty getMore reply ends the loop.
	    	    			if(position < batchSize || this.cursorId != 0) 
	    	    			{
	    	    				this.readRow(parser2);
	    	    				if (0 == this.batchSize)
	    	    					break; // an empty last batch: the parser still holds the previous name
	    	    			} else {
	    	    				break;
	    	    			}
	    	    		}
    				}
				} else {
					// Check for an error message
					range = parser.parseOffsets(ERRMSG_KEY);
					// A non-ok reply throws through fromCommandNotOk, with the same allowance for
					// 'need to login' on servers numbered below 20400 as in readBatch.
					if (null != range) {

						// A null value (type 10) carries no message
						if (BsonType.TYPE_NULL != buffer[range[0]]) {
							errorMessage = new String(buffer, range[1] + 4, range[2] - 5);
							if (session.getReplicaSet().getServerVersionNumber() >= 20400 || !errorMessage.equals("need to login")) {
								throw errorFactory.fromCommandNotOk(errorMessage);
							}
						}
					} 
				}
	    	}

	    	return list;
		}

	    /**
	     * Runs buildInfo and returns its version string. It returns null when the reply is empty,
	     * lacks a string version, or the version fails to decode.
	     */
	    public String getServerVersion() throws SqlException
	    {
	        reset();
	        
	        QueryMessage message = new QueryMessage(session);
	        message.setBuildInfoCommand();
	        sendRequest(message);
	        readBatch(requestId - 1);
	        
	        String version = null;
	        if (0 < this.batchSize)
	        {
	            BsonDocumentParser parser = new BsonDocumentParser();
	            this.readRow(parser);
	            byte[] buffer = parser.getBuffer();
	            int[] range = parser.parseOffsets(VERSION_KEY);
	            if (null != range && BsonType.TYPE_STRING == buffer[range[0]])
	            {
	                try
	                {
	                    version = connection.charsetConverter.decodeString(buffer, range[1] + 4, range[2] - 5);
	                } catch (BsonStringException e) {
	                }
	            }
	        }
	        return version;
	    }

	    /**
	     * Runs isMaster and copies fields of the first reply document into info. A missing setName
	     * clears the replica set name and a missing secondary sets false; other missing or
	     * mistyped fields leave info unchanged.
	     */
	    public void loadServerInfo(ServerInfo info) throws SqlException
	    {
	        reset();
	        
	        QueryMessage message = new QueryMessage(session);
	        message.setIsMasterCommand();
	        sendRequest(message);
	        readBatch(requestId - 1);
	        
	        if (0 < this.batchSize)
	        {
	            BsonDocumentParser parser = new BsonDocumentParser();
	            this.readRow(parser);
	            byte[] buffer = parser.getBuffer();
	            
	            int[] range = parser.parseOffsets(SET_NAME_KEY);
	            if (null != range)
	            {
	                if (BsonType.TYPE_STRING == buffer[range[0]])
	                {
	                    try
	                    {
	                        info.setReplicaSetName(connection.charsetConverter.decodeString(buffer, range[1] + 4, range[2] - 5));
	                    } catch (BsonStringException e) {
	                    }
	                }
	            }
	            else
	            {
	                info.setReplicaSetName(null);
	            }
	            
	            range = parser.parseOffsets(IS_MASTER_KEY);
	            if (null != range && BsonType.TYPE_BOOLEAN == buffer[range[0]])
	            {
	                // A BSON boolean has a single value byte, which is 1 for true.
	                if (1 == buffer[range[1]])
	                    info.setMaster(true);
	                else
	                    info.setMaster(false);
	            }
	            
	            range = parser.parseOffsets(MSG_KEY);
	            if (null != range && BsonType.TYPE_STRING == buffer[range[0]])
	            {
	                try
	                {
	                    String msg = connection.charsetConverter.decodeString(buffer, range[1] + 4, range[2] - 5);
	                    // A msg of 'isdbgrid', compared case-insensitively, marks the server as a
	                    // shard router; any other value leaves the flag untouched.
	                    if (msg != null && msg.equalsIgnoreCase("isdbgrid"))
	                        info.setShardRouter(true);
	                } catch (BsonStringException e) {
	                }
	            }
	            
	            range = parser.parseOffsets(SECONDARY_KEY);
	            if (null != range)
	            {
	                if (BsonType.TYPE_BOOLEAN == buffer[range[0]])
	                {
	                    if (1 == buffer[range[1]])
	                        info.setSecondary(true);
	                    else
	                        info.setSecondary(false);
	                }
	            }
	            else
	            {
	                info.setSecondary(false);
	            }
	            
	            range = parser.parseOffsets(PRIMARY_KEY);
	            if (null != range && BsonType.TYPE_STRING == buffer[range[0]])
	            {
	                try
	                {
	                    info.setPrimary(connection.charsetConverter.decodeString(buffer, range[1] + 4, range[2] - 5));
	                } catch (BsonStringException e) {
	                }
	            }
	            
	            range = parser.parseOffsets(HOSTS_KEY);
	            if (null != range && BsonType.TYPE_ARRAY == buffer[range[0]])
	            {
	                // range is reused as the element triple for each host. Every lookup after the
	                // loop assigns range afresh.
	                BsonDocumentParser hosts = new BsonDocumentParser();
	                hosts.setBuffer(buffer, range);
	                while (hosts.hasNext())
	                {
	                    hosts.nextElement(range);
	                    if (BsonType.TYPE_STRING == buffer[range[0]])
	                    {
	                        try
	                        {
	                            info.addHost(connection.charsetConverter.decodeString(buffer, range[1] + 4, range[2] - 5));
	                        } catch (BsonStringException e) {
	                        }
	                    }
	                }
	            }
	            
	            range = parser.parseOffsets(MAX_MESSAGE_SIZE_KEY);
	            if (null != range && BsonType.TYPE_INTEGER == buffer[range[0]])
	                info.setMaxMessageSize(BsonDocumentParser.readInt32(buffer, range[1]));
	            
	            range = parser.parseOffsets(MAX_BSON_OBJECT_SIZE_KEY);
	            if (null != range && BsonType.TYPE_INTEGER == buffer[range[0]])
	                info.setMaxBsonObjectSize(BsonDocumentParser.readInt32(buffer, range[1]));
	            
	            range = parser.parseOffsets(MAX_WIRE_VERSION_KEY);
	            // readType gives the unsigned type byte. For the integer type code, the signed
	            // comparisons above give the same result.
	            if (null != range && BsonType.TYPE_INTEGER == readType(buffer, range))
	                info.setMaxWireVersion(BsonDocumentParser.readInt32(buffer, range[1]));
	        }
	    }

	    // Returns the BSON type byte of the element as an unsigned value
	    protected static final int readType(byte[] buffer, int[] range)
	    {
	        // Example: a stored byte 0xFF reads as 255 instead of -1, so high type codes compare
	        // correctly with int constants.
	        return buffer[range[0]] & 0xff;
	    }

	    /** Returns n, the documents the write changed (0 when the reply has none). */
	    public int checkWriteError(String namespace) throws SqlException
	    {
	        // reset clears this reader's cursor state before getLastError is sent. It does not
	        // kill the server cursor.
	        reset();
	        
	        QueryMessage message = new QueryMessage(session);
	        message.setGetLastErrorCommand(namespace);
	        sendRequest(message);
	        readBatch(requestId - 1);
	        
	        if (0 < this.batchSize)
	        {
	            BsonDocumentParser parser = new BsonDocumentParser();
	            this.readRow(parser);
	            boolean hasError = false;
	            String errorMessage = "";
	            int code = 0;
	            int connectionId = 0;
	            int waitTime = 0;
	            int documentsUpdated = 0;
	            // Exactly one reply document is expected. If there are more, tooManyReplies is
	            // thrown after the first document has been read.
	            if (this.batchSize == 1)
	            {
	                byte[] buffer = parser.getBuffer();
	                if (isOkReply(buffer, parser.parseOffsets(OK_KEY)))
	                {
	                    int[] range;
	                    // In an ok reply, a non-null err means the write failed. code,
	                    // connectionId, wtime and n are then collected for the error message.
	                    if (null != (range = parser.parseOffsets(ERR_KEY)) && BsonType.TYPE_NULL != buffer[range[0]])
	                    {
	                        hasError = true;
	                        errorMessage = new String(buffer, range[1] + 4, range[2] - 5);
	                    }
	                    if (null != (range = parser.parseOffsets(CODE_KEY)))
	                        code = BsonDocumentParser.readInt32(buffer, range[1]);
	                    if (null != (range = parser.parseOffsets(CONNECTION_ID_KEY)))
	                        connectionId = BsonDocumentParser.readInt32(buffer, range[1]);
	                    if (null != (range = parser.parseOffsets(WTIME_KEY)))
	                        waitTime = BsonDocumentParser.readInt32(buffer, range[1]);
	                    if (null != (range = parser.parseOffsets(N_KEY)))
	                        documentsUpdated = BsonDocumentParser.readInt32(buffer, range[1]);
	                }
	                else
	                {
	                    int[] range;
	                    // In a reply that is not ok, errmsg throws unless it is 'need to login' on
	                    // a server numbered below 20400; in that case n stays 0.
	                    if (null != (range = parser.parseOffsets(ERRMSG_KEY)) && BsonType.TYPE_NULL != buffer[range[0]])
	                    {
	                        errorMessage = new String(buffer, range[1] + 4, range[2] - 5);
	                        if (session.getReplicaSet().getServerVersionNumber() >= 20400 || !errorMessage.equals("need to login"))
	                            throw errorFactory.fromCommandNotOk(errorMessage);
	                    }
	                }
	            }
	            if (this.batchSize > 1)
	                throw errorFactory.tooManyReplies();
	            // Example: err 'duplicate key' with connectionId 12, wtime 0 and n 0 throws
	            // 'duplicate key- ConnectionId=12, WaitTime=0, NumberDocumentsUpdated=0.'
	            if (hasError)
	            {
	                throw errorFactory.fromBsonError(new StringBuilder().append(errorMessage).append("- ").append("ConnectionId=").append(connectionId)
	                        .append(", WaitTime=").append(waitTime).append(", ").append("NumberDocumentsUpdated=").append(documentsUpdated)
	                        .append(".").toString(), code);
	            }
	            return documentsUpdated;
	        }
	        // With no reply document there is nothing to report, so 0 is returned.
	        return 0;
	    }

	    public long countRows(MongoDBMetaTable table) throws SqlException
	    {
	        String databaseName = table.getDatabase().getName();
	        // The collection name is everything after the first dot of the qualified name, so
	        // 'shop.orders' gives 'orders'. Without a dot, indexOf returns -1 and the whole name
	        // is used.
	        String collectionName = table.getQualifiedName().substring(table.getQualifiedName().indexOf('.') + 1);
	        reset();
	        
	        QueryMessage message = new QueryMessage(session);
	        message.setCountCommand(databaseName, collectionName);
	        sendRequest(message);
	        readBatch(requestId - 1);
	        
	        if (0 < this.batchSize)
	        {
	            BsonDocumentParser parser = new BsonDocumentParser();
	            this.readRow(parser);
	            long count = -1L;
	            boolean hasError = false;
	            String errorMessage = "";
	            int code = 0;
	            int connectionId = 0;
	            int waitTime = 0;
	            int documentsUpdated = 0;
	            if (this.batchSize == 1)
	            {
	                byte[] buffer = parser.getBuffer();
	                if (isOkReply(buffer, parser.parseOffsets(OK_KEY)))
	                {
	                    int[] range;
	                    // n is read with the long converter. If the reply is ok but has no n, -1
	                    // is returned.
	                    if (null != (range = parser.parseOffsets(N_KEY)))
	                        count = BigIntConverter.LongReader.read(buffer, range, null, null, null, null);
	                    return count;
	                }
	                int[] range;
	                // errmsg throws unless it is 'need to login' on a server numbered below 20400.
	                if (null != (range = parser.parseOffsets(ERRMSG_KEY)) && BsonType.TYPE_NULL != buffer[range[0]])
	                {
	                    errorMessage = new String(buffer, range[1] + 4, range[2] - 5);
	                    if (session.getReplicaSet().getServerVersionNumber() >= 20400 || !errorMessage.equals("need to login"))
	                        throw errorFactory.fromCommandNotOk(errorMessage);
	                }
	            }
	            if (this.batchSize > 1)
	                throw errorFactory.tooManyReplies();
	            if (hasError)
	            {
	                throw errorFactory.fromBsonError(new StringBuilder().append(errorMessage).append("- ").append("ConnectionId=").append(connectionId)
	                        .append(", WaitTime=").append(waitTime).append(", ").append("NumberDocumentsUpdated=").append(documentsUpdated)
	                        .append(".").toString(), code);
	            }
	        }
	        // -1 also results from an empty reply or from a tolerated errmsg.
	        return -1L;
	    }

	    public long countRowsByScan(MongoDBMetaTable table) throws SqlException
	    {
	        long count = 0L;
	        reset();
	        
	        QueryMessage message = new QueryMessage(session);
	        // Returns -1, uncounted, when the first child table has children of its own, or when
	        // setNotInQuery declines the table.
	        if (0 < table.getChildCount() && 0 < ((MongoDBMetaTable) table.getChildTable(0)).getChildCount())
	            return -1L;
	        if (!message.setNotInQuery(table))
	            return -1L;
	        sendRequest(message);
	        readBatch(this.requestId - 1);
	        
	        BsonDocumentParser parser = new BsonDocumentParser();
	        // Counts by walking every batch: each document is read so that position reaches
	        // batchSize, then getMore fetches the next batch. Example: batches of 101, 101 and 50,
	        // with the cursor closing on the last, give 252.
	        while (0 < this.batchSize)
	        {
	            count += this.batchSize;
	            for (int i = 0; i < this.batchSize; i++)
	                this.readRow(parser);
	            if (0L == this.cursorId)
	                break;
	            // getMore sets batchSize from the new reply, and a batch of size 0 ends the loop.
	            getMore();
	        }
	        return count;
	    }
	    
	    @Override
	    public void fillMetaData(MetaDataBase metaData, String name, ArrayList<DatabaseInfo> databases) throws SqlException
	    {
	    }
		
		@Override
		public ArrayList<DatabaseInfo> getSchemas() throws SqlException 
		{
			// Returns null.
			return null;
		}

		@Override
		public ArrayList<ColumnInfo> getColumns(TableDef table) throws SqlException 
		{
	        reset();
	        
	        // setQueryType receives the session's sample size, and sortNatural receives -1.
	        QueryMessage message = new QueryMessage(session, table.getDatabaseName(), table.getName());
	        this.resumeToken = message.getBytes();
	        message.setQueryType(session.getSampleSize());
	        message.sortNatural(-1);
	        sendRequest(message);
	
	        try 
	        {
		        // Read results from the wire
		        readBatch(requestId - 1);
	        }
	        catch(SqlException e) 
	        {
				// If the collection cannot be read because of an authorization error, the result
				// is an empty column list instead of an exception.
				if (MongoDbErrors.isAuthorizationError(e.toString())) 
				{
					// User has no access to this collection.
					return new ArrayList<ColumnInfo>();
				}
				throw e;
	        }
	        if (0 < this.batchSize)
	        {
	            BsonDocumentParser parser = new BsonDocumentParser();
	            // Read the first result from the server with depth 0
			    this.readRow(parser);
			    // Map keys are ByteSlice views of raw key bytes, so repeated keys are matched
			    // without decoding. keyBuffer is created once and reused for each lookup.
			    HashMap<ByteSlice, SchemaNode> map = new HashMap<ByteSlice,SchemaNode>();
			    if (null == this.keyBuffer)
			    	this.keyBuffer = new ByteSlice();
			    // Here position is 1 and batchSize is at least 1, so done starts false. The loop
			    // ends through the breaks below.
			    boolean done = this.position > this.batchSize && this.cursorId == 0;
	    		while(!done)
	    		{
					readColumns(parser, map, null, 0, 0, null, null);
					
					// Check count for top-level keys to track their minimum
					ArrayList<SchemaNode> list = new ArrayList<SchemaNode>(map.values());
					// For top-level nodes with a key column, the count for each document is folded
					// into a running minimum and then reset. Example: counts 3, 5 and 2 over three
					// documents leave minCount at 2.
					for(SchemaNode node : list)
					{
						if(node.hasKeyColumn())
						{
							int count = node.getCount();
							Integer min = node.getMinCount();
							if(null == min)
								node.setMinCount(count);
							else if(count < min)
								node.setMinCount(count);
							node.setCount(0);
						}
					}
					
					if(!(position < this.batchSize || this.cursorId != 0))
						break;
	                this.readRow(parser);
	                if (0 == this.batchSize)
	                	break; // an empty last batch: the parser still holds the previous document
	    		}
	    		
	    		// lastly, translate the hash list into a list of column definitions
	    		ArrayList<ColumnInfo> list = new ArrayList<ColumnInfo>(map.values());
	    		for(ColumnInfo column: list)
	    		{
	    			// _id is flagged primary and unique. Each column's type is then resolved,
	    			// child types included.
	    			if(column.getName().equals("_id"))
	    			{
	    				column.setPrimary(true);
	    				column.setUnique(true);
	    			}
	    			column.resolveType(session);
	    			column.resolveChildTypes(session);
	    		}
	    		return list;
	    	}
	    	
	    	// If no document was sampled, the result is an empty list.
	    	return new ArrayList<ColumnInfo>();
		}

	    final void readColumns(BsonDocumentParser parser, HashMap<ByteSlice, SchemaNode> list, byte[] prefix, int offset, int length, String parentPath, SchemaNode parent) throws SqlException
	    {
            byte[] buffer = parser.getBuffer();
            int[] range = new int[3];
            String key = null, path = null;
            int type = 0;
            SchemaNode node = null;
            int count = 0;
        	boolean withParent = (null != parent);
        	boolean useNative = session.isUseNative();
        	while(parser.nextElement(range))
        	{
        		// range[0] is the type byte, and the key runs from range[0] + 1 to the NUL just
        		// before range[1], so its length is range[1] - (range[0] + 2). Example: a type
        		// byte at 10 and a value at 16 give key bytes 11 to 14, length 4.
        		keyBuffer.setBytes(buffer, range[0] + 1, range[1] - (range[0] + 2));
        		node = list.get(keyBuffer);
        		if(null == node) {
        			
        			// Decode key, this can throw an exception if the actual string data is malformed
            		String name = null;
					try 
					{
						// A key that fails to decode leaves name null.
						name = connection.charsetConverter.decodeString(buffer, range[0] + 1, range[1] - (range[0] + 2));
					} catch (BsonStringException e) {
						name = null;
					}
	            	
            		// A nested key gets two names: key joins the parent keys with '.', and path
            		// joins the parent's alias with the session separator. Example: parent alias
            		// and key 'address', child 'city' and separator '_' give key 'address.city'
            		// and path 'address_city'.
            		if(withParent && null != parentPath) {
  	            		path = parent.getAlias() + session.getSeparator() + name; // path joins the parent path with the session separator
  	            		key = parentPath + "." + name; // key is the sequence of parent keys joined together
  	            	}
  	            	else
  	            	{
  	            		key = path = name;
            		}            		

            		node = new SchemaNode(key, name, useNative);
    	            node.setFormattedName(path, session);
            		node.setParent(parent);
            		list.put(keyBuffer, node);
            		// Under a parent with a key column, each new child adds one to the parent's
            		// depth and count and is marked as an array member. A child seen before adds
            		// to count only.
            		if(null != parent && parent.hasKeyColumn())
            		{
            			parent.setDepth(parent.getDepth() + 1);
            			count = parent.getCount() + 1;
            			parent.setCount(count);
            			node.setArrayMember(true);
            		}
        		}
            	else {
            		key = node.getName();
            		if(null != parent && parent.hasKeyColumn()) {
            			count = parent.getCount() + 1;
            			parent.setCount(count);
            		}
            	}

        		type = readType(buffer, range);
        		// setProperty receives the unsigned type and value length of each occurrence of
        		// the key.
        		node.setProperty(type, range[2]);
  	            // Objects and arrays recurse with a parser narrowed to the value and with the
  	            // node's own children map, passing key as the parent path.
  	            if(BsonType.isContainerType((byte)type)) { // this is either an object or an array
  					BsonDocumentParser parser2 = new BsonDocumentParser();
  					parser2.setBuffer(buffer, range);
  					this.readColumns(parser2, node.getChildren(), this.keyBuffer.getBytes(), this.keyBuffer.getOffset(), this.keyBuffer.getLength(), key, node);
  				}
   		}
		}

		@Override
		public ColumnInfo getTable(String databaseName, String tableName) throws SqlException {
			return session.getTable(databaseName, tableName);
		}		

		public QueryStatistics getParentCursor()
		{
			return parent;
		}

		@Override
		public boolean refresh(boolean force) throws SqlException
		{
			return false;
		}
	
		MongoDBSession session;
		public SocketConnection connection;
	    /**
	     * Number of documents in the current reply, set by readBatch. readRow reads until position
	     * reaches it.
	     */
	    int batchSize;
	    /**
	     * Number of documents consumed from the current reply; each readBatch resets it to 0.
	     */
	    int position;
	    /**
	     * Incremented for each request written and never reset, so ids keep rising for the life of
	     * this reader.
	     */
	    int requestId = 0;
	    /**
	     * Server cursor id. A value of 0 means no cursor is open, which stops readRow from calling
	     * getMore.
	     */
	    long cursorId;
	    /**
	     * Bytes sent with getMore to address the cursor, taken from message bytes or from a
	     * cursor's ns.
	     */
	    byte[] resumeToken;
	    Query query;
	    /**
	     * Holds a copied partial reply after compactBuffer, which leaves the shared connection
	     * reader free for another reader.
	     */
	    BufferedInputReader pendingBuffer = null;
	    /**
	     * Points at either the connection's shared reader or pendingBuffer.
	     */
	    public WireInputBuffer buffer;
	    protected MongoDbErrors errorFactory;
	    private QueryStatistics parent;
	    public boolean isQueryResult;
	    /**
	     * Set by executeQuery and cleared by the first readBatch, so only the first reply of a
	     * query is checked as an aggregation result.
	     */
	    private boolean aggregationFallback;
	    public boolean hasHavingClause;
	    /**
	     * Reusable key object for the map lookups in readColumns.
	     */
	    private ByteSlice keyBuffer;

		/**
		 * Size of the wire message header that precedes each message body.
		 */
		static private int headerLength = 16;
	
	    /**
	     * Field names are kept as raw bytes, and the parser matches them against BSON keys without
	     * decoding.
	     */
	    private static final byte[] DOLLAR_ERR_KEY = { '$', 'e', 'r', 'r' };
	    
	    private static final byte[] DATABASES_KEY = { 'd', 'a', 't', 'a', 'b', 'a', 's', 'e', 's' };
	    private static final byte[] NAME_KEY = { 'n', 'a', 'm', 'e' };
	    private static final byte[] CURSOR_KEY = { 'c', 'u', 'r', 's', 'o', 'r' };
	    private static final byte[] ID_KEY = { 'i', 'd' };
	    private static final byte[] FIRST_BATCH_KEY = { 'f', 'i', 'r', 's', 't', 'B', 'a', 't', 'c', 'h' };
	    private static final byte[] NS_KEY = { 'n', 's' };
	    
	    private static final byte[] VERSION_KEY = { 'v', 'e', 'r', 's', 'i', 'o', 'n' };
	    private static final byte[] SET_NAME_KEY = { 's', 'e', 't', 'N', 'a', 'm', 'e' };

	    private static final byte[] IS_MASTER_KEY = { 'i', 's', 'm', 'a', 's', 't', 'e', 'r' };
	    private static final byte[] MSG_KEY = { 'm', 's', 'g' };
	    private static final byte[] PRIMARY_KEY = { 'p', 'r', 'i', 'm', 'a', 'r', 'y' };
	    private static final byte[] SECONDARY_KEY = { 's', 'e', 'c', 'o', 'n', 'd', 'a', 'r', 'y' };
	    private static final byte[] HOSTS_KEY = { 'h', 'o', 's', 't', 's' };
	    private static final byte[] MAX_MESSAGE_SIZE_KEY = { 'm', 'a', 'x', 'M', 'e', 's', 's', 'a', 'g', 'e', 'S', 'i', 'z', 'e', 'B', 'y', 't', 'e', 's' };
	    private static final byte[] MAX_BSON_OBJECT_SIZE_KEY = { 'm', 'a', 'x', 'B', 's', 'o', 'n', 'O', 'b', 'j', 'e', 'c', 't', 'S', 'i', 'z', 'e' };
	    private static final byte[] MAX_WIRE_VERSION_KEY = { 'm', 'a', 'x', 'W', 'i', 'r', 'e', 'V', 'e', 'r', 's', 'i', 'o', 'n' };
	    protected static final byte[] OK_KEY = { 'o', 'k' };
	    private static final byte[] ERR_KEY = { 'e', 'r', 'r' };
	    protected static final byte[] CODE_KEY = { 'c', 'o', 'd', 'e' };
	    private static final byte[] CONNECTION_ID_KEY = { 'c', 'o', 'n', 'n', 'e', 'c', 't', 'i', 'o', 'n', 'I', 'd' };
	    private static final byte[] WTIME_KEY = { 'w', 't', 'i', 'm', 'e' };
	    private static final byte[] N_KEY = { 'n' };
	    protected static final byte[] ERRMSG_KEY = { 'e', 'r', 'r', 'm', 's', 'g' };
}
