package com.ellefen.jdbc.rightnowbase;

/** Base of a driver's database metadata. */
public abstract class BaseDatabaseMetaData implements java.sql.DatabaseMetaData {
}
