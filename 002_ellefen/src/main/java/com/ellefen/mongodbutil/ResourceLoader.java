package com.ellefen.mongodbutil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** Loads a properties file that ships beside a class. */
public class ResourceLoader {
    private final Class<?> anchor;
    private final String name;

    public ResourceLoader(Class<?> anchor, String name) {
        this.anchor = anchor;
        this.name = name;
    }

    public Properties load() throws BsonStringException {
        try (InputStream in = anchor.getResourceAsStream(name)) {
            if (null == in) {
                throw new BsonStringException(0, "Resource " + name + " not found beside " + anchor.getName());
            }
            Properties properties = new Properties();
            properties.load(in);
            return properties;
        } catch (IOException e) {
            throw new BsonStringException(0, "Resource " + name + " could not be read: " + e.getMessage());
        }
    }
}
