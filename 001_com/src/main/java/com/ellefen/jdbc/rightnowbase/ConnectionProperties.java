package com.ellefen.jdbc.rightnowbase;

import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The properties of one connection. A value outside a property's allowed values is rejected
 * (message 6098, SQLSTATE HY024) when the properties are read.
 */
public class ConnectionProperties extends DriverProperties {

    public ConnectionProperties(Properties properties, PropertyDescriptors descriptors,
            ExceptionFactory exceptions) throws SQLException {
        super(properties, descriptors);
        for (String name : given.stringPropertyNames()) {
            DriverPropertyInfo info = descriptors.get(name);
            if (info != null && info.choices != null && !isAllowed(info.choices, given.getProperty(name)))
                throw exceptions.createException(6098, new String[] { info.name, given.getProperty(name) },
                        "HY024");
        }
    }

    private static boolean isAllowed(String[] choices, String value) {
        for (String choice : choices) {
            if (choice.equalsIgnoreCase(value))
                return true;
        }
        return false;
    }

    /** The password, or null when none was given. */
    public char[] getPasswordChars() {
        String password = getProperty("password");
        return password == null ? null : password.toCharArray();
    }

    /** The value (or default) read as a boolean: true only for "true" in any case. */
    public boolean getBoolean(String name) {
        return Boolean.parseBoolean(getString(name));
    }
}
