/*
 * Declares the named entries of the metadata cache, which are checked, removed, written and read
 * through streams; all methods except remove may throw IOException.
 */
package com.ellefen.lanlaren.sql.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Named entries of the metadata cache. */
public interface CacheStore {
    boolean exists(String name) throws IOException;

    void remove(String name);

    OutputStream openOutput(String name) throws IOException;

    InputStream openInput(String name) throws IOException;
}
