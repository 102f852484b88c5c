package com.ellefen.mongodbcloud.sql.error;

import com.ellefen.mongodbcloud.sql.DriverException;
import com.ellefen.mongodbcloud.sql.SqlEngineException;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Builds the engine's errors from their codes. Texts and SQLSTATEs are in the bundle
 * com/ellefen/mongodbcloud/sql/error/messages.properties (key code, key code.state); {0} in a
 * text is the cause's message.
 */
public class ErrorFactory
{
    private static final ResourceBundle MESSAGES =
            ResourceBundle.getBundle("com.ellefen.mongodbcloud.sql.error.messages");

    public static SqlEngineException create(int code, Throwable cause)
    {
        String key = Integer.toString(code);
        String text = MessageFormat.format(MESSAGES.getString(key), null == cause ? "" : cause.getMessage());
        return new SqlEngineException(cause, text, lookup(key + ".state", "HY000"), code);
    }

    /** The error of a code whose text takes one parameter. */
    public static SqlEngineException error(int code, String param)
    {
        String key = Integer.toString(code);
        return new SqlEngineException(null, MessageFormat.format(MESSAGES.getString(key), param), lookup(key + ".state", "HY000"), code);
    }

    /** An adapter's error as the engine reports it: same message, state and code. */
    public static SqlEngineException wrap(DriverException e)
    {
        return e instanceof SqlEngineException ? (SqlEngineException) e
                : new SqlEngineException(e, e.getMessage(), e.getSqlState(), e.getErrorCode());
    }

    private static String lookup(String key, String fallback)
    {
        try
        {
            return MESSAGES.getString(key);
        }
        catch (MissingResourceException e)
        {
            return fallback;
        }
    }
}
