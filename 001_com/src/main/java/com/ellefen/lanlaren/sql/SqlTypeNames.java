package com.ellefen.lanlaren.sql;

import java.sql.JDBCType;

/** Names of the java.sql.Types codes. */
public final class SqlTypeNames {
    private SqlTypeNames() {
    }

    /** The JDBC type name of a java.sql.Types code, or null for a code JDBC does not define. */
    public static String nameOf(int sqlType) {
        try {
            return JDBCType.valueOf(sqlType).getName();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
