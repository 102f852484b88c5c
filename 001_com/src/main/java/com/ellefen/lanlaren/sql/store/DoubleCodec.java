package com.ellefen.lanlaren.sql.store;

/**
 * Converts column values read by the adapters into the objects the row store keeps.
 */
public final class DoubleCodec {
    private DoubleCodec() {
    }

    public static Boolean toBoolean(boolean value) {
        return Boolean.valueOf(value);
    }

    public static Integer toInteger(int value) {
        return Integer.valueOf(value);
    }

    public static java.sql.Date toDate(long millis) {
        return new java.sql.Date(millis);
    }

    /** Strings are stored as they are read. */
    public static Object decode(String value) {
        return value;
    }

    /** Integer metadata values are stored as they are. */
    public static int encode(int value) {
        return value;
    }
}
