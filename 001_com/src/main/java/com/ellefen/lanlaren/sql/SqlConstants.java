package com.ellefen.lanlaren.sql;

/** Shared constants of the SQL layer. */
public final class SqlConstants {
    public static final char[] EMPTY_CHARS = new char[0];

    private SqlConstants() {
    }
}
