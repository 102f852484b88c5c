/*
 * Parses the adapter's semicolon-separated option string with RightNowProperties and checks
 * defaults, quoting rules, the derived connection keys, password masking and the errors raised.
 * Each test appends its entries to URL, which already carries the login URL and user id, and
 * errors are built through a RightNowError tied to a logger.
 */
package com.ellefen.lanlaren.adapter.rightnow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.ellefen.lanlaren.adapter.rightnow.RightNowProperties.QueryDatabaseOption;
import com.ellefen.lanlaren.error.AdapterException;

class RightNowPropertiesTest {
    /**
     * The trailing ";" lets a test append its entries directly.
     */
    private static final String URL = "loginurl=http://h:1/cgi-bin/x.cfg/services/soap;userid=Joe;";
    private final RightNowError errors = new RightNowError(Logger.getLogger("test"));

    @Test
    void unsetKeysTakeTheirDefaults() throws AdapterException {
        RightNowProperties p = new RightNowProperties(URL + "password=Pw;", errors);
        // The timeout is kept in milliseconds: the default comes out as 120000, and WSTIMEOUT=5
        // gives 5000.
        assertEquals(120000, p.getTimeoutMs());
        assertEquals(0, p.getRetryCount());
        assertEquals(0, p.getFetchSize());
        assertEquals(RightNowProperties.WS_COMPRESS_COMPRESS, p.getCompressMode());
        assertEquals(QueryDatabaseOption.REPORT, p.getQueryDatabaseOption());
        assertTrue(p.isPagingWithOrderById());
        // The connection key keeps the login URL and the user id with the user value lowercased;
        // the password variant appends the password, also lowercased, so "Pw" becomes "pw".
        assertEquals("loginurl=http://h:1/cgi-bin/x.cfg/services/soap;userid=joe", p.getConnectionKey());
        assertEquals(p.getConnectionKey() + ";pw", p.getConnectionKeyWithPassword());
    }

    @Test
    void quotedValuesKeepSeparatorsAndQuotes() throws AdapterException {
        // Inside single quotes a doubled ' stands for one quote and " and ; are kept; double
        // quotes protect = and ;. Key names match whatever their case.
        RightNowProperties p = new RightNowProperties(
                URL + "password='a''b\"c;d';proxyhost=\"p=1;q\";WSTIMEOUT=5", errors);
        assertEquals("a'b\"c;d", p.getPassword());
        assertEquals("p=1;q", p.getProxyHost());
        assertEquals(5000, p.getTimeoutMs());
        assertTrue(p.getSessionOptions().contains("password=****;"));
    }

    @Test
    void sessionOptionsMaskEveryPassword() throws AdapterException {
        String options = new RightNowProperties(URL + "password=Pw;proxypassword=Pp;truststorepassword=Tp", errors)
                .getSessionOptions();
        // Entries come back in the given order, each ending with ";", and every kind of password
        // is shown as ****.
        assertEquals(URL + "password=****;proxypassword=****;truststorepassword=****;", options);
    }

    @ParameterizedTest
    @ValueSource(strings = { "wsretrycount=-1", "wstimeout=abc", "wscompressdata=zip", "proxyport=-2",
            "password='open" })
    void badValueRaisesInvalidPropertyValue(String entry) {
        AdapterException e = assertThrows(AdapterException.class,
                () -> new RightNowProperties(URL + entry, errors));
        // Each bad entry, including an unclosed quote, raises code 87 with a message naming the
        // key as written.
        assertEquals(87, e.getErrorCode());
        assertEquals("Invalid value specified for the " + entry.substring(0, entry.indexOf('=')) + " option.",
                e.getMessage());
    }

    @Test
    void queryDatabaseOptionRejectsDefault() {
        AdapterException e = assertThrows(AdapterException.class,
                () -> new RightNowProperties(URL + "oracleserviceclouddatabase=default", errors));
        // The value "default" is refused with code 7005 and SQLState HY000.
        assertEquals(7005, e.getErrorCode());
        assertEquals("HY000", e.getSqlState());
    }
}
