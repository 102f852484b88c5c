/*
 * Checks how DriverProperties parses a connection string of "key=value;" pairs. The tests cover
 * the defaults for keys that are left out, key case, quoting, keys it does not know, and the error
 * raised for a bad value.
 */
package com.ellefen.mongodbcloud.adapter.mongodb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import com.ellefen.mongodbcloud.sql.AdapterSQLException;

/**
 * Parsing of the adapter connection string ("key=value;") into the MongoDB adapter properties.
 */
class DriverPropertiesTest {
    private static DriverProperties parse(String uri) {
        // DriverProperties reports bad input through the MongoDbErrors it is given, so each parse
        // needs one built on a logger.
        return new DriverProperties(uri, new MongoDbErrors(Logger.getLogger("test.adapter")));
    }

    @Test
    void absentKeysTakeTheirDefaults() {
        DriverProperties p = parse("");
        assertEquals(1000, p.getSampleSize());
        assertEquals(1.5, p.getDefaultVarcharMultiplier());
        assertEquals(255, p.getMinVarcharSize());
        assertEquals(4000, p.getMaxVarcharSize());
        assertEquals("_", p.getLeadingUnderscoreReplacement());
        assertEquals("normalizeAll", p.getSchemaFormat());
        assertEquals("", p.getSampleSet());
        assertTrue(p.isNativeMode());
    }

    @Test
    void keysAreCaseInsensitiveValuesMayBeQuotedAndUnknownKeysAreIgnored() {
        // Spaces around keys and values are dropped and key case does not matter. A single-quoted
        // value may hold ";" and a doubled quote, and a double-quoted value may hold "=". The
        // value "2x" for defaultvarcharsize comes out as the multiplier 2.0.
        DriverProperties p = parse(" ColumnDiscoverySampleSize = 50 ;maxvarcharsize=300;unknown=1;"
                + "leadingunderscorereplacement='a;''b';sampleset=\"x=y\";defaultvarcharsize=2x");
        assertEquals(50, p.getSampleSize());
        assertEquals(300, p.getMaxVarcharSize());
        assertEquals("a;'b", p.getLeadingUnderscoreReplacement());
        assertEquals("x=y", p.getSampleSet());
        assertEquals(2.0, p.getDefaultVarcharMultiplier());
        // getProperties keeps the pairs it recognised, with each key lowercased and followed by
        // ";".
        assertTrue(p.getProperties().contains("maxvarcharsize=300;"));
    }

    @Test
    void aBadValueRaisesTheInvalidPropertyError() {
        // Each input fails in a different way: a non-number, a non-boolean, a quote that is never
        // closed, and a key with no "=". Every one of them gives error 7005 with SQLState 08001.
        for (String uri : new String[] { "minvarcharsize=abc", "nativemode=maybe", "sampleset='open", "novalue;" }) {
            AdapterSQLException e = assertThrows(AdapterSQLException.class, () -> parse(uri), uri);
            assertEquals(7005, e.getErrorCode());
            assertEquals("08001", e.getSqlState());
        }
    }
}
