/*
 * Checks how ConnectionProperties merges given Properties with declared descriptors: a given value
 * wins over a declared default and is found whatever the case of its key, typed getters fall back
 * on the default, user and password come out as char arrays, and a value outside the declared
 * choices fails construction.
 */
package com.ellefen.jdbc.rightnowbase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class ConnectionPropertiesTest {
    /**
     * Builds the SQLException whose code and text the rejection test checks.
     */
    private final ExceptionFactory exceptions = new ExceptionFactory(new BaseMessages());

    private static PropertyDescriptors descriptors() {
        PropertyDescriptors d = new PropertyDescriptors();
        // The arguments are the key, a label, the default, the allowed values (null for any value)
        // and a flag.
        d.addProperty("wstimeout", "Web Service Timeout", "120", null, false);
        d.addProperty("readonly", "Read Only", "true", new String[] { "false", "true" }, false);
        return d;
    }

    @Test
    void givenValuesWinOverDeclaredDefaults() throws SQLException {
        Properties given = new Properties();
        given.setProperty("WSTimeout", "30");
        given.setProperty("user", "joe");
        ConnectionProperties p = new ConnectionProperties(given, descriptors(), exceptions);
        assertEquals("30", p.getString("wstimeout"));
        assertTrue(p.getBoolean("readonly"));
        // getBoolean falls back on the declared default "true", while getProperty returns null
        // because no value was given.
        assertNull(p.getProperty("readonly"));
        assertEquals("joe", new String(p.getUserChars()));
        // No password was given, so the char array is null.
        assertNull(p.getPasswordChars());
    }

    @Test
    void valueOutsideTheAllowedOnesIsRejected() {
        Properties given = new Properties();
        given.setProperty("readonly", "maybe");
        SQLException e = assertThrows(SQLException.class,
                () -> new ConnectionProperties(given, descriptors(), exceptions));
        // Code 6098, with a message that quotes the value and names the key in its declared
        // lowercase form.
        assertEquals(6098, e.getErrorCode());
        assertEquals("The value \"maybe\" is not valid for the connection property readonly.", e.getMessage());
    }
}
