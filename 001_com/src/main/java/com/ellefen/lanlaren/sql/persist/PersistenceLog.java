/*
 * Reports a failed read or write of a cache entry as a WARNING record on one shared
 * java.util.logging logger.
 */
package com.ellefen.lanlaren.sql.persist;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Log of the metadata cache's persistence. */
public final class PersistenceLog {
    private static final Logger LOGGER = Logger.getLogger("com.ellefen.lanlaren.sql.persist");

    private PersistenceLog() {
    }

    public static void logError(String name, IOException e) {
        // The message names the entry, and the exception is attached as the record's thrown cause,
        // keeping its stack trace.
        LOGGER.log(Level.WARNING, "Cache entry " + name + ": " + e.getMessage(), e);
    }
}
