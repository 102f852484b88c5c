/*
 * Checks RightNowSettings, the option set passed through configoptions: default values, the
 * canonical string with a fixed key order and lowercased values, reloading from the original
 * string, and code 87 for a bad value or an unknown key.
 */
package com.ellefen.lanlaren.adapter.rightnow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.ellefen.lanlaren.error.AdapterException;

class RightNowSettingsTest {
    private final RightNowError errors = new RightNowError(Logger.getLogger("test"));

    @Test
    void defaultsAndCanonicalString() throws AdapterException {
        // An empty string gives every default, and the canonical string lists the keys in a fixed
        // order.
        RightNowSettings s = new RightNowSettings("", errors);
        assertEquals(RightNowSettings.AUDIT_ALL, s.getAuditMode());
        assertEquals("auditcolumns=all;customprefix=strip;mapsystemcolumnnames=0;mapcustomnamedidfields=1",
                s.getSettingsString());

        // Keys and values match whatever their case, and the package list is trimmed around its
        // commas.
        s = new RightNowSettings("AuditColumns=None;customobjectpackages= a , b;mapsystemcolumnnames=1;"
                + "metadatalastchangetime=T1", errors);
        assertEquals(List.of("a", "b"), s.getCustomObjectPackages());
        // In the output "None" is lowercased, customobjectpackages sits after customprefix
        // whatever the input order, and only the WithTime variant adds metadatalastchangetime.
        assertEquals("auditcolumns=none;customprefix=strip;customobjectpackages=a,b;mapsystemcolumnnames=1;"
                + "mapcustomnamedidfields=1;metadatalastchangetime=T1", s.getSettingsStringWithTime());
    }

    @Test
    void reloadDropsValuesSetSince() throws AdapterException {
        RightNowSettings s = new RightNowSettings("metadatalastchangetime=T1", errors);
        s.updateMetadataLastChangeTime("T2");
        // loadSettings(false) parses the original string again, so T2 from the update is lost and
        // T1 is back.
        s.loadSettings(false);
        assertEquals("T1", s.getMetadataLastChangeTime());
    }

    @ParameterizedTest
    @ValueSource(strings = { "auditcolumns=some", "mapsystemcolumnnames=2", "mapcustomnamedidfields=x",
            "nosuchkey=1" })
    void badSettingRaisesInvalidSettingError(String entry) {
        // An unknown key raises the same code 87 and message form as a bad value.
        AdapterException e = assertThrows(AdapterException.class, () -> new RightNowSettings(entry, errors));
        assertEquals(87, e.getErrorCode());
        assertEquals("Invalid value specified for the " + entry.substring(0, entry.indexOf('=')) + " option.",
                e.getMessage());
    }
}
