/*
 * Maps integer message codes to a SQLSTATE and a MessageFormat pattern, held in a static table
 * filled once when the class loads, and builds AdapterExceptions from them. create is the path the
 * other factory methods take: it turns each argument into text, keeps the first Throwable as
 * cause, and then either fills the code's pattern or, for the general error, joins the texts.
 * getSqlState is also read by the AdapterException constructor that takes a cause, so codes
 * missing from the table fall back to HY000 there too.
 */
package com.ellefen.lanlaren.error;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the adapter's AdapterExceptions from message codes. Each code has a SQLSTATE and a
 * message pattern; code 40 (general error) carries the caller's own text.
 */
public final class ErrorFactory {
    /**
     * These constants are the keys of the message table; a code with no put entry still works, but
     * it gets the text "Error n." and state HY000.
     */
    public static final int INVALID_COLUMN_COUNT = 5;
    public static final int UNSUPPORTED_OPERATION = 6;
    public static final int ALREADY_OPEN = 7;
    public static final int NOT_OPEN = 8;
    public static final int STATEMENT_TOO_LONG = 9;
    /**
     * RETRY_SUCCEEDED and FAILOVER_RETRY use state 01000, which is in the SQLSTATE warning class,
     * unlike every other code here.
     */
    public static final int RETRY_SUCCEEDED = 10;
    public static final int FAILOVER_RETRY = 11;
    public static final int CHILD_RESULT_OPEN = 12;
    public static final int INVALID_BASE64_LENGTH = 13;
    public static final int INVALID_BASE64_CHARACTER = 14;
    public static final int NANOS_NOT_SUPPORTED = 15;
    public static final int INVALID_DATE = 16;
    public static final int TABLE_NOT_FOUND = 17;
    public static final int COLUMN_NOT_FOUND = 18;
    public static final int AMBIGUOUS_COLUMN = 19;
    public static final int SYNTAX_ERROR = 20;
    public static final int INVALID_VALUE = 21;
    public static final int NO_RELATION = 22;
    public static final int PARAMETER_NOT_SET = 23;
    public static final int READ_ONLY = 24;
    public static final int PROCEDURE_NOT_FOUND = 25;
    public static final int PARAMETER_COUNT = 26;
    public static final int GENERAL_ERROR = 40;
    public static final int INVALID_OPTION_VALUE = 87;
    public static final int CACHE_IO_ERROR = 98;

    /**
     * State of any code without its own entry, and of the general and cache errors.
     */
    private static final String GENERAL_STATE = "HY000";

    /** code -> { SQLSTATE, message pattern } */
    private static final Map<Integer, String[]> MESSAGES = new HashMap<>();

    static {
        // Patterns use MessageFormat placeholders {0} and {1}, filled by create in argument order.
        // MessageFormat treats a single quote as an escape, so any pattern added with an
        // apostrophe must double it.
        put(INVALID_COLUMN_COUNT, "21S01", "The number of values does not match the number of columns.");
        put(UNSUPPORTED_OPERATION, "0A000", "{0} is not supported.");
        put(ALREADY_OPEN, "08002", "The connection is already open.");
        put(NOT_OPEN, "08003", "The connection is not open.");
        put(STATEMENT_TOO_LONG, "54000", "The statement is longer than the maximum of {0} characters.");
        put(RETRY_SUCCEEDED, "01000", "The operation succeeded after {0} retries.");
        put(FAILOVER_RETRY, "01000", "The operation failed; attempting a failover retry.");
        put(CHILD_RESULT_OPEN, "24000", "A child result is still open.");
        put(INVALID_BASE64_LENGTH, "22018", "Invalid base64 data: the length is not a multiple of 4.");
        put(INVALID_BASE64_CHARACTER, "22018", "Invalid base64 data: illegal character.");
        put(NANOS_NOT_SUPPORTED, "22008", "Fractional seconds are not supported.");
        put(INVALID_DATE, "22007", "Invalid date value: {0}.");
        put(TABLE_NOT_FOUND, "42S02", "Table {0} does not exist.");
        put(COLUMN_NOT_FOUND, "42S22", "Column {0} does not exist.");
        put(AMBIGUOUS_COLUMN, "42000", "Column {0} is ambiguous.");
        put(SYNTAX_ERROR, "42000", "Syntax error in SQL statement: {0}");
        put(INVALID_VALUE, "22018", "The value {0} is not valid for column {1}.");
        put(NO_RELATION, "42000", "Tables {0} and {1} are not joined on a relation of their metadata.");
        put(PARAMETER_NOT_SET, "07001", "No value is set for parameter {0}.");
        put(READ_ONLY, "25006", "The connection is read-only: {0} is not allowed.");
        put(PROCEDURE_NOT_FOUND, "42000", "Procedure {0} does not exist.");
        put(PARAMETER_COUNT, "07001", "Procedure {0} takes {1} parameters.");
        put(GENERAL_ERROR, GENERAL_STATE, "{0}");
        put(INVALID_OPTION_VALUE, "HY024", "Invalid value specified for the {0} option.");
        put(CACHE_IO_ERROR, GENERAL_STATE, "I/O error while writing the metadata cache.");
    }

    /**
     * Stores the pair as a two-element array, state at index 0 and pattern at index 1; a second
     * put for the same code replaces the first.
     */
    private static void put(int code, String sqlState, String pattern) {
        MESSAGES.put(code, new String[] { sqlState, pattern });
    }

    /**
     * No instances; every member is static.
     */
    private ErrorFactory() {
    }

    /** The message pattern of a code; an unknown code gives a text naming it. */
    public static String getMessage(int code) {
        // Example: getMessage(99) returns "Error 99." because 99 has no entry.
        String[] entry = MESSAGES.get(code);
        return entry != null ? entry[1] : "Error " + code + ".";
    }

    /**
     * Unknown codes get HY000; for example, getSqlState(99) returns HY000.
     */
    public static String getSqlState(int code) {
        String[] entry = MESSAGES.get(code);
        return entry != null ? entry[0] : GENERAL_STATE;
    }

    /**
     * An error of the given code, its pattern filled with the arguments. A Throwable argument
     * gives its message and becomes the cause; code 40 joins all arguments with ": ".
     */
    public static AdapterException create(int code, Object... args) {
        Throwable cause = null;
        // A null varargs array, as in create(code, (Object[]) null), counts as no arguments.
        Object[] texts = new Object[args == null ? 0 : args.length];
        for (int i = 0; i < texts.length; i++) {
            Object arg = args[i];
            // Only the first Throwable becomes the cause; any later ones only add their message
            // text.
            if (arg instanceof Throwable) {
                if (cause == null)
                    cause = (Throwable) arg;
                String msg = ((Throwable) arg).getMessage();
                // A Throwable without a message contributes its toString, so no text entry is ever
                // null.
                texts[i] = msg != null ? msg : arg.toString();
            } else {
                // String.valueOf turns a null argument into the text null.
                texts[i] = String.valueOf(arg);
            }
        }
        String message;
        // Example: create(40, "read failed", e), where e's message is "timeout", gives "read
        // failed: timeout"; no pattern is used for this code.
        if (code == GENERAL_ERROR) {
            StringBuilder sb = new StringBuilder();
            for (Object text : texts) {
                if (sb.length() > 0)
                    sb.append(": ");
                sb.append(text);
            }
            message = sb.toString();
        } else {
            // Example: create(TABLE_NOT_FOUND, "X") gives "Table X does not exist." with state
            // 42S02. Placeholders with no matching argument are left in the text as written.
            message = MessageFormat.format(getMessage(code), texts);
        }
        AdapterException e = new AdapterException(message, getSqlState(code), code);
        // initCause is allowed here because the constructor used sets no cause; a second initCause
        // on the same exception would throw IllegalStateException.
        if (cause != null)
            e.initCause(cause);
        return e;
    }

    /**
     * These aliases all delegate to create with the same code and arguments.
     */
    public static AdapterException createException(int code, Object... args) {
        return create(code, args);
    }

    public static AdapterException createError(int code, Object... args) {
        return create(code, args);
    }

    /**
     * Bypasses the table: the caller supplies the message and the state directly.
     */
    public static AdapterException createException(String message, String sqlState, int code) {
        return new AdapterException(message, sqlState, code);
    }

    /**
     * The exception's message becomes argument {0}, and the exception becomes the cause.
     */
    public static AdapterException wrap(int code, Exception e) {
        return create(code, e);
    }

    public static AdapterException wrapException(int code, Exception e) {
        return create(code, e);
    }

    /**
     * Fills the {0} of the 0A000 pattern with the operation name; SqlEngine.error turns state
     * 0A000 into SQLFeatureNotSupportedException.
     */
    public static AdapterException unsupportedOperation(String operation) {
        return create(UNSUPPORTED_OPERATION, operation);
    }

    /**
     * Creates an error of whatever code is passed, with no pattern arguments.
     */
    public static AdapterException invalidColumnCount(int code) {
        return create(code);
    }

    /** Guards an internal invariant: throws IllegalStateException with the text when false. */
    public static void check(boolean condition, String message) {
        // Fails with an unchecked exception rather than an AdapterException, so callers need no
        // throws clause.
        if (!condition)
            throw new IllegalStateException(message);
    }

    /**
     * Same as check.
     */
    public static void checkCondition(boolean condition, String message) {
        check(condition, message);
    }
}
