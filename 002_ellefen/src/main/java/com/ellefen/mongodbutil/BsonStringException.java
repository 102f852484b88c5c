package com.ellefen.mongodbutil;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Error of the socket, charset and resource utilities: a numbered message with an optional detail.
 */
public class BsonStringException extends Exception {
    private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("com.ellefen.mongodbutil.messages");

    public BsonStringException(int code) {
        this(code, null, false);
    }

    public BsonStringException(int code, boolean fatal) {
        this(code, null, fatal);
    }

    public BsonStringException(int code, String detail) {
        this(code, detail, false);
    }

    public BsonStringException(int code, String detail, boolean fatal) {
        super(formatMessage(code, detail));
    }

    /**
     * The text of a code (bundle com/ellefen/mongodbutil/messages), followed by ": detail" when a
     * detail is given. A code without a text (0) gives the detail alone.
     */
    public static String formatMessage(int code, String detail) {
        String text;
        try {
            text = MESSAGES.getString(Integer.toString(code));
        } catch (MissingResourceException e) {
            return null == detail ? "Error " + code : detail;
        }
        return null == detail ? text + "." : text + ": " + detail;
    }
}
