/*
 * Checks the message, SQLSTATE, code and cause that ErrorFactory gives its exceptions, both for
 * the general code 40 and for coded messages that take parameters.
 */
package com.ellefen.lanlaren.error;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class ErrorFactoryTest {

    @Test
    void generalErrorCarriesTheCallersTextAndCause() {
        // With code 40 the single argument becomes the whole message, and the SQLSTATE is HY000.
        AdapterException e = ErrorFactory.createException(40, (Object) "Invalid Parameter: ReportID");
        assertEquals("Invalid Parameter: ReportID", e.getMessage());
        assertEquals("HY000", e.getSqlState());
        assertEquals(40, e.getErrorCode());

        IOException cause = new IOException("disk full");
        AdapterException wrapped = ErrorFactory.wrapException(40, cause);
        assertEquals("disk full", wrapped.getMessage());
        assertSame(cause, wrapped.getCause());

        // An exception among the arguments contributes its own message, so the expected text is
        // the wrapped message, a colon and a space, then the caller's text.
        AdapterException chained = ErrorFactory.create(40, new Object[] { wrapped, "first column must be an ID" });
        assertEquals("disk full: first column must be an ID", chained.getMessage());
    }

    @Test
    void codedMessagesFillTheirParameters() {
        AdapterException e = ErrorFactory.createException(87, new Object[] { "REFRESH_MODE" });
        assertEquals("Invalid value specified for the REFRESH_MODE option.", e.getMessage());
        assertEquals("HY024", e.getSqlState());

        // The operation name is placed ahead of the fixed text, under SQLSTATE 0A000.
        AdapterException unsupported = ErrorFactory.unsupportedOperation("CREATE TABLE");
        assertEquals("CREATE TABLE is not supported.", unsupported.getMessage());
        assertEquals("0A000", unsupported.getSqlState());
    }
}
