package com.ellefen.mongodbcloud.adapter;

import com.ellefen.mongodbcloud.sql.AdapterSQLException;
import com.ellefen.mongodbcloud.sql.DriverException;
import com.ellefen.mongodbcloud.sql.MongoDBSQLException;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds the adapter's exceptions: numbered errors with their message texts, and the errors of a
 * session.
 */
public class ErrorFactory
{
    protected static final String SQLSTATE_GENERAL_ERROR = "HY000";

    private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("com.ellefen.mongodbcloud.adapter.messages");

    protected final Logger logger;

    public ErrorFactory(Logger logger)
    {
        this.logger = logger;
    }

    /** The text of a numbered adapter error (bundle com/ellefen/mongodbcloud/adapter/messages). */
    private static String messageFor(int code, Object... params)
    {
        try
        {
            return MessageFormat.format(MESSAGES.getString(Integer.toString(code)), params);
        }
        catch (MissingResourceException e)
        {
            return "Error " + code + ".";
        }
    }

    /** A numbered adapter error. */
    public static MongoDBSQLException create(int code)
    {
        return new MongoDBSQLException(null, messageFor(code), SQLSTATE_GENERAL_ERROR, code);
    }

    public static DriverException invalidLength()
    {
        return new DriverException(null, "Invalid Base64 data: the length is not a multiple of 4.", SQLSTATE_GENERAL_ERROR, 0);
    }

    public static DriverException invalidCharacter()
    {
        return new DriverException(null, "Invalid Base64 data: a character is outside the Base64 alphabet.", SQLSTATE_GENERAL_ERROR, 0);
    }

    /** An error of the session with the given text. */
    public MongoDBSQLException createError(String message)
    {
        if (logger.isLoggable(Level.CONFIG))
            logger.logp(Level.CONFIG, logger.getName(), "ErrorFactory.createError", message);
        return new MongoDBSQLException(null, message, SQLSTATE_GENERAL_ERROR, 0);
    }

    /** A connection property was given a value that cannot be used. */
    public AdapterSQLException invalidPropertyValue(String key, String value)
    {
        String message = messageFor(7005, key, value);
        if (logger.isLoggable(Level.CONFIG))
            logger.logp(Level.CONFIG, logger.getName(), "ErrorFactory.invalidPropertyValue", message);
        return new AdapterSQLException(null, message, "08001", 7005);
    }

    /** The session has no open connection. */
    public AdapterSQLException notConnected()
    {
        return new AdapterSQLException(null, "The session is not connected.", "08003", 0);
    }

    /** A command that expects one reply got several. */
    public AdapterSQLException tooManyReplies()
    {
        return new AdapterSQLException(null, "The server returned more than one reply to a command.", SQLSTATE_GENERAL_ERROR, 0);
    }
}
