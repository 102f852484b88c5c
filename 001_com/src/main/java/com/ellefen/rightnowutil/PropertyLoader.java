/*
 * Reads a properties resource located relative to an anchor class into a new Properties object,
 * and reports a missing resource or a read failure as ByteSearchException.
 */
package com.ellefen.rightnowutil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Loads a properties resource that lies beside an anchor class.
 */
public class PropertyLoader {
    private final Class<?> anchor;
    private final String resource;

    public PropertyLoader(Class<?> anchor, String resource) {
        this.anchor = anchor;
        this.resource = resource;
    }

    public Properties load() throws ByteSearchException {
        // A relative name resolves against the anchor class's package, and a name starting with
        // "/" resolves from the classpath root; try-with-resources closes the stream and skips a
        // null one.
        try (InputStream in = anchor.getResourceAsStream(resource)) {
            // Null means the resource was not found; this exception is not an IOException, so it
            // passes the catch below unchanged.
            if (in == null)
                throw new ByteSearchException("Resource not found: " + resource);
            Properties props = new Properties();
            props.load(in);
            return props;
        } catch (IOException e) {
            // Wraps failures while loading or closing, keeping the cause.
            throw new ByteSearchException("Unable to read resource " + resource, e);
        }
    }
}
