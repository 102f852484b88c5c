/*
 * Drives the login over one socket through a private MongoDBReader. authenticate picks SCRAM or
 * the nonce exchange, both of which send commands through runCommand, and falls back to canRead,
 * which sends a plain query and looks for a $err. Each request resets the shared reader first,
 * since its buffer, request id, batch size and cursor id carry over between calls. Every failure
 * becomes an authentication error via failed, so a failed login reaches authenticate as one
 * DriverException it can catch.
 */
package com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol;

import com.ellefen.mongodbcloud.adapter.mongodb.MongoDBSession;
import com.ellefen.mongodbcloud.adapter.mongodb.MongoDbErrors;
import com.ellefen.mongodbcloud.adapter.mongodb.network.SocketConnection;
import com.ellefen.mongodbcloud.sql.DriverException;
import com.ellefen.mongodbutil.BsonStringException;

import java.util.Arrays;

/**
 * Logs the session's user in to one database at a time and records the access found: SCRAM-SHA-1
 * (saslStart/saslContinue) on servers from 3.0, MONGODB-CR (getnonce/authenticate) before. A
 * database the login fails on still counts as authorized when it can be read. Without a password
 * nothing is sent and only read access is checked.
 */
public class WireAuthenticator {
    /**
     * Field names as raw bytes, so parseOffsets can match them against element names in the reply
     * buffer without decoding.
     */
    private static final byte[] OK_KEY = { 'o', 'k' };
    private static final byte[] PAYLOAD_KEY = { 'p', 'a', 'y', 'l', 'o', 'a', 'd' };
    private static final byte[] CONVERSATION_ID_KEY = { 'c', 'o', 'n', 'v', 'e', 'r', 's', 'a', 't', 'i', 'o', 'n', 'I', 'd' };
    private static final byte[] DONE_KEY = { 'd', 'o', 'n', 'e' };
    private static final byte[] NONCE_KEY = { 'n', 'o', 'n', 'c', 'e' };
    private static final byte[] ERRMSG_KEY = { 'e', 'r', 'r', 'm', 's', 'g' };
    private static final byte[] DOLLAR_ERR_KEY = { '$', 'e', 'r', 'r' };

    private final MongoDBSession session;
    private final MongoDBReader wire;

    private WireAuthenticator(MongoDBSession session, SocketConnection connection) {
        this.session = session;
        // One reader serves every request this authenticator makes.
        this.wire = new MongoDBReader(session, connection);
    }

    public static WireAuthenticator create(MongoDBSession session, SocketConnection connection) {
        return new WireAuthenticator(session, connection);
    }

    /**
     * Logs in to database and records the result with session.recordDbAccess. With
     * errorIfNotAuthorized, a database that can neither be logged in to nor read is an error.
     */
    public void authenticate(String database, boolean errorIfNotAuthorized) throws DriverException {
        // Stays null when no login was tried or the login succeeded; the error below then reads
        // "not authorized".
        String failure = null;
        boolean authenticated = false;
        if (session.shouldAuthenticate()) {
            // Either login path throws a DriverException on failure; it is caught so the read
            // check below can still grant access.
            try {
                if (session.getReplicaSet().getServerVersionNumber() >= 30000) {
                    loginScram(database);
                } else {
                    loginChallengeResponse(database);
                }
                authenticated = true;
            } catch (DriverException e) {
                failure = e.getMessage();
            }
        }
        // canRead runs only when the login failed or was skipped; a successful login counts as
        // readable without another round trip.
        boolean readable = authenticated || canRead(database);
        // Recorded before the error below, so the session learns the outcome even when
        // authenticate throws.
        session.recordDbAccess(database, authenticated, readable);
        if (!readable && errorIfNotAuthorized) {
            MongoDbErrors errors = session.getErrors();
            throw errors.authenticationFailedError(database, null == failure ? "not authorized" : failure);
        }
    }

    private void loginScram(String database) throws DriverException {
        // The session's secure random is handed to the client; a null first message means the
        // client could not build it, and its error text is reported.
        ScramClient scram = new ScramClient(session.getSettings().getUserId(), session.getSettings().getPassword(),
                session.getSecureRandom());
        byte[] clientFirst = scram.buildClientFirst();
        if (null == clientFirst) {
            throw failed(scram.getErrorMessage());
        }
        BsonDocument start = new BsonDocument();
        start.addElement(new Int32Field("saslStart", 1));
        start.addElement(new StringField("mechanism", "SCRAM-SHA-1"));
        start.addElement(new BsonBinary("payload", clientFirst));
        start.addElement(new Int32Field("autoAuthorize", 1));
        // runCommand throws unless this reply has ok 1.0; the reply carries the server-first
        // payload and the conversation id that both later saslContinue calls repeat.
        BsonDocumentParser reply = runCommand(database, start);

        // parseServerFirst returns 0 on success; any other value ends the login with the SCRAM
        // client's message.
        if (0 != scram.parseServerFirst(payloadOf(reply))) {
            throw failed(scram.getErrorMessage());
        }
        int conversationId = conversationIdOf(reply);
        byte[] clientFinal = scram.buildClientFinal();
        if (null == clientFinal) {
            throw failed(scram.getErrorMessage());
        }
        reply = runCommand(database, continueCommand(conversationId, clientFinal));
        // A nonzero result here ends the login before the done flag is looked at.
        if (0 != scram.parseServerFinal(payloadOf(reply))) {
            throw failed(scram.getErrorMessage());
        }
        // The server may want one more, empty, round before it reports done.
        if (!isDone(reply)) {
            reply = runCommand(database, continueCommand(conversationId, new byte[0]));
            // At most two continue rounds are sent; a reply still not done after the empty one
            // fails the login.
            if (!isDone(reply)) {
                throw failed("the server did not complete the SCRAM-SHA-1 conversation");
            }
        }
    }

    private void loginChallengeResponse(String database) throws DriverException {
        QueryMessage message = new QueryMessage(session);
        // getnonce goes first; its reply must hold the nonce as a BSON string.
        message.setGetNonceCommand(database);
        BsonDocumentParser reply = runCommand(message);
        int[] range = reply.parseOffsets(NONCE_KEY);
        if (null == range || BsonType.TYPE_STRING != reply.getBuffer()[range[0]]) {
            throw failed("no nonce in the getnonce reply");
        }
        message = new QueryMessage(session);
        // The nonce text goes into the authenticate command; success means runCommand returned
        // without throwing, and its reply is not read further.
        message.setAuthenticateCommand(database, text(reply.getBuffer(), range));
        runCommand(message);
    }

    /** Whether a plain query on the database is answered without an authorization error. */
    private boolean canRead(String database) throws DriverException {
        QueryMessage message = new QueryMessage(session);
        message.setCollectionQuery(database);
        // Sends directly instead of through runCommand, which would throw on a reply without ok
        // 1.0; here an error document is an answer to inspect.
        wire.reset();
        wire.sendRequest(message);
        // The reply must answer the request just sent, by the same requestId - 1 that runCommand
        // passes to readBatch.
        wire.buffer.checkHeader(1, wire.requestId - 1);
        BsonReplyOperation reply = new BsonReplyOperation(wire.buffer, session.getErrors());
        wire.position = 0;
        wire.batchSize = reply.readReplyHeader();
        wire.cursorId = reply.getCursorId();
        // An empty batch carries no $err, so the database counts as readable; closeCursor is
        // called in both branches.
        if (0 == wire.batchSize) {
            wire.closeCursor();
            return true;
        }
        BsonDocumentParser parser = new BsonDocumentParser();
        // Only the first document is inspected; the rest of the reply is discarded before the
        // cursor is closed.
        wire.readRow(parser);
        wire.buffer.discardRemaining();
        wire.closeCursor();
        int[] range = parser.parseOffsets(DOLLAR_ERR_KEY);
        // Readable unless that document has a $err that isAuthorizationError classifies; any other
        // $err still counts as readable.
        return null == range || !MongoDbErrors.isAuthorizationError(text(parser.getBuffer(), range));
    }

    /**
     * Each saslContinue repeats the conversation id from saslStart with the next client payload,
     * which is empty for the closing round.
     */
    private BsonDocument continueCommand(int conversationId, byte[] payload) {
        BsonDocument command = new BsonDocument();
        command.addElement(new Int32Field("saslContinue", 1));
        command.addElement(new Int32Field("conversationId", conversationId));
        command.addElement(new BsonBinary("payload", payload));
        return command;
    }

    private BsonDocumentParser runCommand(String database, BsonDocument command) throws DriverException {
        QueryMessage message = new QueryMessage(session);
        // The command goes out as a query on the database's $cmd collection.
        message.collectionName = database + ".$cmd";
        message.setQueryType(1);
        message.queryDocument = command;
        return runCommand(message);
    }

    /** Sends a command and returns its reply document; a reply without ok 1.0 is an error. */
    private BsonDocumentParser runCommand(QueryMessage message) throws DriverException {
        wire.reset();
        wire.sendRequest(message);
        wire.readBatch(wire.requestId - 1);
        // A batch with no documents leaves nothing to check ok in, so it fails as "no reply".
        if (wire.batchSize < 1) {
            throw failed("no reply");
        }
        BsonDocumentParser reply = new BsonDocumentParser();
        wire.readRow(reply);
        if (!wire.isOkReply(reply.getBuffer(), reply.parseOffsets(OK_KEY))) {
            // The server's errmsg is used only when it is a string; otherwise a generic refusal is
            // reported.
            int[] range = reply.parseOffsets(ERRMSG_KEY);
            throw failed(null != range && BsonType.TYPE_STRING == reply.getBuffer()[range[0]]
                    ? text(reply.getBuffer(), range) : "the server refused the login");
        }
        return reply;
    }

    /** The SCRAM payload of a reply, sent as binary data (or as a string by some servers). */
    private String payloadOf(BsonDocumentParser reply) throws DriverException {
        byte[] buffer = reply.getBuffer();
        int[] range = reply.parseOffsets(PAYLOAD_KEY);
        if (null != range && BsonType.TYPE_BINDATA == buffer[range[0]]) {
            // A binary value starts with a 4-byte length and a subtype byte, so data runs from
            // range[1] + 5 to range[1] + range[2]; a 3-byte payload has range[2] 8 and copies
            // bytes 5 to 8.
            byte[] data = Arrays.copyOfRange(buffer, range[1] + 5, range[1] + range[2]);
            return decode(data, 0, data.length);
        }
        if (null != range && BsonType.TYPE_STRING == buffer[range[0]]) {
            return text(buffer, range);
        }
        throw failed("no payload in the SCRAM reply");
    }

    private int conversationIdOf(BsonDocumentParser reply) throws DriverException {
        int[] range = reply.parseOffsets(CONVERSATION_ID_KEY);
        if (null == range || BsonType.TYPE_INTEGER != reply.getBuffer()[range[0]]) {
            throw failed("no conversationId in the SCRAM reply");
        }
        return BsonDocumentParser.readInt32(reply.getBuffer(), range[1]);
    }

    private static boolean isDone(BsonDocumentParser reply) throws DriverException {
        int[] range = reply.parseOffsets(DONE_KEY);
        // done counts only as a BSON boolean whose byte is nonzero; a missing or differently typed
        // field reads as not done.
        return null != range && BsonType.TYPE_BOOLEAN == reply.getBuffer()[range[0]] && 0 != reply.getBuffer()[range[1]];
    }

    private String text(byte[] buffer, int[] range) throws DriverException {
        // Skips the 4-byte length and leaves out the trailing zero: the string "ab" spans 7 bytes,
        // so 2 bytes are decoded from range[1] + 4.
        return decode(buffer, range[1] + 4, range[2] - 5);
    }

    private String decode(byte[] buffer, int offset, int length) throws DriverException {
        try {
            // Decoding goes through the connection's charset converter; its string errors become
            // the session's driver errors.
            return wire.connection.charsetConverter.decodeString(buffer, offset, length);
        } catch (BsonStringException e) {
            throw session.getErrors().fromUtilException(e);
        }
    }

    private DriverException failed(String reason) {
        // Returns the error rather than throwing it, so callers write throw failed(...); each
        // message gets the "Login failed: " prefix.
        return session.getErrors().authenticationError("Login failed: " + reason);
    }
}
