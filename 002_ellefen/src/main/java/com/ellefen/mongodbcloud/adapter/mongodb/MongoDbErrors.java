package com.ellefen.mongodbcloud.adapter.mongodb;

import javax.xml.stream.XMLStreamException;
import com.ellefen.mongodbcloud.adapter.ErrorFactory;
import com.ellefen.mongodbcloud.sql.AdapterSQLException;

import java.net.URISyntaxException;
import java.security.PrivilegedActionException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * MongoDBErrors:
 *      Builds AdapterSQLException objects for MongoDB errors.
 */
public class MongoDbErrors extends ErrorFactory {
    private static String revision = "$Revision: #2 $";

    // SQLSTATE values
    static final String SQLSTATE_COMM_LINK_FAILURE = "08S01";
    static final String SQLSTATE_GENERAL_ERROR = "HY000";
    static final String SQLSTATE_TIMEOUT = "HYT00";
    static final String SQLSTATE_CONNECTION_TIMEOUT = "HYT01";
    static final String SQLSTATE_INVALID_AUTHORIZATION = "28000";
    static final String SQLSTATE_INTEGRITY_VIOLATION = "23000";
    static final String SQLSTATE_SERVER_REJECTED = "08004";
    static final String SQLSTATE_NUMERIC_OUT_OF_RANGE = "22003";
    static final String SQLSTATE_STRING_TRUNCATION = "22001";

    // MongoDB-specific error codes
    static final int ERROR_COMMAND_NOT_OK = 11000;
    static final int ERROR_CODE_11001 = 11001;
    static final int ERROR_URI_SYNTAX = 11002;
    static final int ERROR_XML_STREAM = 11003;
    static final int ERROR_PRIVILEGED = 11004;
    static final int ERROR_UNMAPPED_SQLSTATE = 11005;
    static final int ERROR_CODE_11006 = 11006;
    static final int ERROR_CODE_11007 = 11007;
    static final int ERROR_UTIL = 11008;

    public static final int CONNECTION_RETRY_LIMIT = 18;

    // Exception Text to detect when the authentication is failing 
    private static final String AUTH_MSG_NOT_AUTHORIZED = "not authorized";
    private static final String AUTH_MSG_UNAUTHORIZED = "unauthorized";
    private static final String AUTH_MSG_LOGIN_REQUIRED = "need to login";
    private static final String AUTH_MSG_ACCESS_DENIED = "Could not access";

    // Known error codes and corresponding SQLSTATEs
    private static final HashMap<Integer, String> SQLSTATE_BY_ERROR_CODE = new HashMap<Integer, String>();

    static {
        // Only these two codes map to a specific SQLSTATE, equal to SQLSTATE_STRING_TRUNCATION and
        // SQLSTATE_NUMERIC_OUT_OF_RANGE. The map is filled once here and only read afterwards, in
        // sqlStateFor.
        SQLSTATE_BY_ERROR_CODE.put(-2147204303, "22001");
        SQLSTATE_BY_ERROR_CODE.put(-2147204305, "22003");
    }

    public MongoDbErrors(Logger logger) {
        super(logger);
    }

    /**
     * These are case-sensitive substring checks, so "Unauthorized" with a capital U does not
     * match. Any one of the four phrases anywhere in the text is enough. A null msg throws
     * NullPointerException.
     */
    public static boolean isAuthorizationError(String msg) {
        return (msg.contains(AUTH_MSG_UNAUTHORIZED) || msg.contains(AUTH_MSG_NOT_AUTHORIZED)
                || msg.contains(AUTH_MSG_LOGIN_REQUIRED) || msg.contains(AUTH_MSG_ACCESS_DENIED));
    }

    /**
     * Build an AdapterSQLException object based on the given BsonStringException object.
     * 
     * @param e a BsonStringException object
     * @return an AdapterSQLException object
     */
    public AdapterSQLException fromUtilException(com.ellefen.mongodbutil.BsonStringException e) {
        String sqlStateMsg = "Util Exception";
        // Logged at CONFIG with the exception attached so its stack trace reaches the log. The
        // returned exception keeps e as cause and reuses its message.
        if (logger.isLoggable(Level.CONFIG)) {
            logger.logp(Level.CONFIG, logger.getName(), "MongoDBError.utilException", sqlStateMsg, e);
        }
        return new AdapterSQLException(e, e.getMessage(), SQLSTATE_GENERAL_ERROR, ERROR_UTIL);
    }

    /**
     * Build an AdapterSQLException object based on the given XMLStreamException object.
     * 
     * @param e an XMLStreamException object
     * @return an AdapterSQLException object
     */
    public AdapterSQLException fromXmlStreamException(XMLStreamException e) {
        String sqlStateMsg = "XML Stream Exception";
        if (logger.isLoggable(Level.CONFIG)) {
            logger.logp(Level.CONFIG, logger.getName(), "MongoDBError.xmlStreamException", sqlStateMsg, e);
        }
        return new AdapterSQLException(e, e.getMessage(), SQLSTATE_GENERAL_ERROR, ERROR_XML_STREAM);
    }

    /**
     * Build an AdapterSQLException object based on the given URISyntaxException object.
     * 
     * @param e an URISyntaxException object
     * @return an AdapterSQLException object
     */
    public AdapterSQLException fromUriSyntaxException(URISyntaxException e) {
        String sqlStateMsg = "URI Syntax Exception";
        if (logger.isLoggable(Level.CONFIG)) {
            logger.logp(Level.CONFIG, logger.getName(), "MongoDBError.uriSyntaxException", sqlStateMsg, e);
        }
        return new AdapterSQLException(e, e.getMessage(), SQLSTATE_GENERAL_ERROR, ERROR_URI_SYNTAX);
    }

    /**
     * Build an AdapterSQLException object based on the given PrivilegedActionException object.
     * 
     * @param e an PrivilegedActionException object
     * @return an AdapterSQLException object
     */
    public AdapterSQLException fromPrivilegedException(PrivilegedActionException e) {
        // The wrapped exception's own message becomes the SQL message.
        String sqlStateMsg = e.getException().getMessage();
        String sqlState = SQLSTATE_GENERAL_ERROR;
        if (logger.isLoggable(Level.CONFIG)) {
            // This uses Logger.log rather than logp, so the logging framework infers the source
            // instead of getting the fixed method name the other builders pass.
            logger.log(Level.CONFIG, sqlStateMsg, e);
        }
        return new AdapterSQLException(e, sqlStateMsg, sqlState, ERROR_PRIVILEGED);
    }

    /**
     * Build an AdapterSQLException object based on the given Exception object.
     * 
     * @param e an Exception object
     * @return an AdapterSQLException object
     */
    public AdapterSQLException fromException(Exception e) {
        // Any exception without a more specific builder gets HY000 and vendor code 0. Nothing is
        // logged here.
        return new AdapterSQLException(e, SQLSTATE_GENERAL_ERROR, 0);
    }

    /**
     * Map the given errorCode to a SQLSTATE value.
     *
     * @param errorCode a MongoDB error code.
     * @param logger the Logger to be used
     * @return the SQLSTATE value corresponding to the given errorCode
     */
    public static String sqlStateFor(Integer errorCode, Logger logger) {
        String sqlState = SQLSTATE_GENERAL_ERROR;
        // The null check has to stay first, because comparing with the int constant unboxes
        // errorCode and would throw NullPointerException on null. Null and ERROR_UNMAPPED_SQLSTATE
        // both give HY000 without logging. Any other code missing from the table gives HY000 plus
        // a FINE log entry.
        if (errorCode != null && errorCode != ERROR_UNMAPPED_SQLSTATE) {
            String sqlStateLookup = SQLSTATE_BY_ERROR_CODE.get(errorCode);
            if (sqlStateLookup != null) {
                sqlState = sqlStateLookup;
            } else if (logger.isLoggable(Level.FINE)) {
                logger.logp(Level.FINE, logger.getName(), "MongoDBError.parseSqlState", "unmapped error code: " + errorCode);
            }
        }
        return sqlState;
    }

    /**
     * Build an AdapterSQLException object based on a BSON parse error.
     * 
     * @param errorMessage an error message.
     * @param errorCode the MongoDB error code.
     * @return an AdapterSQLException object
     */
    public AdapterSQLException fromBsonError(String errorMessage, int errorCode) {
        // The caller's error code passes through unchanged and no cause is attached. Only the
        // message reaches the log.
        String sqlState = SQLSTATE_GENERAL_ERROR;
        if (logger.isLoggable(Level.CONFIG)) {
            logger.logp(Level.CONFIG, logger.getName(), "MongoDBError.bsonError", errorMessage);
        }
        return new AdapterSQLException(null, errorMessage, sqlState, errorCode);
    }

    /**
     * Build an AdapterSQLException object based on a 'command not ok' error.
     * 
     * @param errorMessage an error message.
     * @return an AdapterSQLException object with error code ERROR_COMMAND_NOT_OK
     */
    public AdapterSQLException fromCommandNotOk(String errorMessage) {
        String sqlState = SQLSTATE_GENERAL_ERROR;
        // The vendor code is fixed at ERROR_COMMAND_NOT_OK whatever the message says.
        int errorCode = ERROR_COMMAND_NOT_OK;
        if (logger.isLoggable(Level.CONFIG)) {
            logger.logp(Level.CONFIG, logger.getName(), "MongoDBError.commandNotOk", errorMessage);
        }
        return new AdapterSQLException(null, errorMessage, sqlState, errorCode);
    }

    /**
     * Cannot fulfill readPreference
     * @return an AdapterSQLException object with a SQLSTATE of 08000
     */
    public AdapterSQLException readPreferenceError() {
        // Connection-class SQLSTATE 08000 is shared with connectionError and both authentication
        // builders, all with vendor code 0. The message text is fixed regardless of the caller.
        String sqlState = "08000";
        String errorMessage = "No server node is available to satisfy the requested 'readPreference' connect option value of 'secondary'";

        if (logger.isLoggable(Level.CONFIG)) {
            logger.logp(Level.CONFIG, logger.getName(), "MongoDBError.readPreferenceException", "Bad value for readPreference");
        }

        return new AdapterSQLException(null, errorMessage, sqlState, 0);
    }

    public AdapterSQLException complexOperationNotSupported(String clause) {
        String sqlState = SQLSTATE_GENERAL_ERROR;
        // The clause is prefixed as given, so a null clause yields "null not supported against
        // complex types.".
        String errorMessage = clause + " not supported against complex types.";
        if (logger.isLoggable(Level.CONFIG)) {
            logger.logp(Level.CONFIG, logger.getName(), "MongoDBError.complexOperationNotSupported", errorMessage);
        }
        return new AdapterSQLException(null, errorMessage, sqlState, 0);
    }

    public AdapterSQLException deleteNormalizedError() {
        String sqlState = SQLSTATE_GENERAL_ERROR;
        String errorMessage = "DELETE not supported against normalized tables.";

        if (logger.isLoggable(Level.CONFIG)) {
            logger.logp(Level.CONFIG, logger.getName(), "MongoDBError.deleteNormalizedDataNotSupported", errorMessage);
        }

        return new AdapterSQLException(null, errorMessage, sqlState, 0);
    }

    public AdapterSQLException connectionError(String errorMessage) {
        String sqlState = "08000";

        if (logger.isLoggable(Level.CONFIG)) {
            logger.logp(Level.CONFIG, logger.getName(), "MongoDBError.connectionError", errorMessage);
        }

        return new AdapterSQLException(null, errorMessage, sqlState, 0);
    }

    public AdapterSQLException metadataError(String errorString) {
        String sqlState = SQLSTATE_GENERAL_ERROR;
        // The caller's text is used verbatim as the message. No cause or vendor code is attached.
        String errorMessage = errorString;

        if (logger.isLoggable(Level.CONFIG)) {
            logger.logp(Level.CONFIG, logger.getName(), "MongoDBError.metadataError", errorMessage);
        }

        return new AdapterSQLException(null, errorMessage, sqlState, 0);
    }

    public AdapterSQLException authenticationError(String errorString) {
        String sqlState = "08000";
        String errorMessage = errorString;

        if (logger.isLoggable(Level.CONFIG)) {
            logger.logp(Level.CONFIG, logger.getName(), "MongoDBError.authenticationError", errorMessage);
        }

        return new AdapterSQLException(null, errorMessage, sqlState, 0);
    }

    public AdapterSQLException authenticationFailedError(String database, String originalErrMsg) {
        String sqlState = "08000";
        // Both values are concatenated as given, so a null prints as "null".
        String msg = "Authentication FAILED for database name: " + database + ", with error: " + originalErrMsg;

        if (logger.isLoggable(Level.CONFIG)) {
            logger.logp(Level.CONFIG, logger.getName(), "MongoDBError.authenticationFailedError", msg);
        }

        return new AdapterSQLException(null, msg, sqlState, 0);
    }

}
