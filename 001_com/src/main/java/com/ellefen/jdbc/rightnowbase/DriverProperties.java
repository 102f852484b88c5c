package com.ellefen.jdbc.rightnowbase;

import java.sql.DriverPropertyInfo;
import java.util.Properties;

/**
 * The properties a driver is given (URL and java.util.Properties), read through the declared
 * descriptors: a property not given reads as its default.
 */
public class DriverProperties {
    protected final Properties given = new Properties();
    protected final PropertyDescriptors descriptors;

    /** Keys of the given properties are matched without regard to case. */
    public DriverProperties(Properties properties, PropertyDescriptors descriptors) {
        this.descriptors = descriptors;
        if (properties != null) {
            for (String key : properties.stringPropertyNames())
                given.setProperty(key.toLowerCase(), properties.getProperty(key));
        }
    }

    /** The value as given, or null. */
    public String getProperty(String name) {
        return given.getProperty(name.toLowerCase());
    }

    /** The value as given, else the declared default, else null. */
    public String getString(String name) {
        String value = getProperty(name);
        if (value == null) {
            DriverPropertyInfo info = descriptors.get(name);
            if (info != null)
                value = info.value;
        }
        return value;
    }

    /** The user, or null when none was given. */
    public char[] getUserChars() {
        String user = getProperty("user");
        return user == null ? null : user.toCharArray();
    }
}
