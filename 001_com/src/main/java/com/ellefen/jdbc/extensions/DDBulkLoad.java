package com.ellefen.jdbc.extensions;

/** Bulk loading of rows through a driver connection. */
public interface DDBulkLoad {
}
