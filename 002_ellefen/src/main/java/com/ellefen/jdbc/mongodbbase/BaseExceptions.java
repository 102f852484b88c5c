package com.ellefen.jdbc.mongodbbase;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Builds the driver's SQLExceptions from message ids; the texts are in the bundle
 * com/ellefen/jdbc/mongodbbase/messages.properties, {0}.. are the parameters. Without an explicit
 * vendor code the message id is the vendor code.
 */
public class BaseExceptions
{
    private static final ResourceBundle MESSAGES =
            ResourceBundle.getBundle("com.ellefen.jdbc.mongodbbase.messages");

    static String message(int id, String[] params)
    {
        return MessageFormat.format(MESSAGES.getString(Integer.toString(id)), (Object[]) params);
    }

    public SQLException createException(int id, String sqlState)
    {
        return createException(id, null, sqlState, id, null);
    }

    public SQLException createException(int id, String[] params, String sqlState)
    {
        return createException(id, params, sqlState, id, null);
    }

    public SQLException createException(int id, String[] params, String sqlState, int vendorCode, Throwable cause)
    {
        return new SQLException(message(id, params), sqlState, vendorCode, cause);
    }
}
