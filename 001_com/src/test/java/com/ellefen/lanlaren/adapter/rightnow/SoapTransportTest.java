package com.ellefen.lanlaren.adapter.rightnow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ellefen.lanlaren.adapter.AdapterContext;
import com.ellefen.lanlaren.adapter.metadata.MetaDataRequest;
import com.ellefen.lanlaren.adapter.metadata.MetaDataColumn;
import com.ellefen.lanlaren.adapter.metadata.MetaDataField;
import com.ellefen.lanlaren.adapter.query.NestedQueryNode;
import com.ellefen.lanlaren.adapter.query.QueryNode;
import com.ellefen.lanlaren.error.AdapterException;

import stubs.rightnow.RightNowStandIn;

/** The SOAP transport against the stand-in web service, through RightNowAdapter and RightNowConnection.open. */
class SoapTransportTest {
    private static final AdapterContext CONTEXT = new AdapterContext() {
        public StatementInfo getStatement() {
            return calls -> { };
        }

        public ConnectionInfo getConnectionInfo() {
            return () -> false;
        }
    };
    private static RightNowStandIn standIn;
    private RightNowSettings settings;

    @BeforeAll
    static void start() throws Exception {
        standIn = RightNowStandIn.start(0, "test", "admin", "secret", null, null);
    }

    @AfterAll
    static void stop() throws Exception {
        standIn.stop();
    }

    private RightNowConnection open(String scheme, int port, String options) throws AdapterException {
        RightNowAdapter adapter = new RightNowAdapter("test");
        String location = "loginurl=" + scheme + "://localhost:" + port + "/cgi-bin/test.cfg/services/soap;userid=admin;"
                + options;
        settings = (RightNowSettings) adapter.openConnection("");
        RightNowConnection connection = (RightNowConnection) adapter.createQuery(CONTEXT,
                adapter.openSession(location), null);
        connection.open(settings);
        return connection;
    }

    @Test
    void openReadsTheMetadataChangeTime() throws AdapterException {
        RightNowConnection connection = open("http", standIn.getPort(), "password=secret");
        assertTrue(settings.getMetadataLastChangeTime().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"),
                settings.getMetadataLastChangeTime());
        // the change time and the USE probe
        assertEquals(2, connection.session.getCallCount());
    }

    @Test
    void wrongPasswordIsRefused() {
        AdapterException e = assertThrows(AdapterException.class,
                () -> open("http", standIn.getPort(), "password=wrong"));
        assertEquals(RightNowError.soapFaultDetailCode, e.getErrorCode());
        assertEquals("HY000", e.getSqlState());
    }

    @Test
    void queryCsvPagesUntilAShortPage() throws AdapterException {
        RightNowConnection connection = open("http", standIn.getPort(), "password=secret;wsfetchsize=2");
        String roql = "SELECT Incident.ID FROM Incident";
        connection.fetchSize = 1000;
        int total = connection.queryCsv(roql + " LIMIT 1000 OFFSET 0").getTables().get(0).getRows().size();
        assertTrue(total > 2);

        connection.fetchSize = 2;
        int calls = connection.session.getCallCount();
        RightNowQueryOptions options = new RightNowQueryOptions();
        options.name = roql;
        QueryNode node = new QueryNode(new MetaDataRequest(null, "Incident", null, new MetaDataColumn[0]),
                new MetaDataField[0], new NestedQueryNode[0], new QueryNode[0], null, null, false);
        QueryResultReader reader = new QueryResultReader(connection, node, options);
        reader.loadPage(connection.queryCsv(connection.addLimitOffset(roql, 2, 0)));
        int rows = 0;
        while (reader.next())
            rows++;
        assertEquals(total, rows);
        assertEquals(total / 2 + 1, connection.session.getCallCount() - calls);
    }

    @Test
    void soapFaultReachesRightNowError() throws AdapterException {
        RightNowConnection connection = open("http", standIn.getPort(), "password=secret");
        AdapterException e = assertThrows(AdapterException.class,
                () -> connection.queryCsv("SELECT Nothing.ID FROM Nothing"));
        assertEquals(RightNowError.soapFaultDetailCode, e.getErrorCode());
        assertTrue(e.getMessage().contains("Nothing"), e.getMessage());
    }

    @Test
    void httpsTrustsTheStandInThroughTrustStore(@TempDir Path dir) throws Exception {
        Path keyStore = dir.resolve("server.p12");
        // the key store's own certificate entry also makes it a trust store
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", keyStore.toString(), "-storepass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());

        RightNowStandIn https = RightNowStandIn.start(0, "test", "admin", "secret", keyStore.toString(), "changeit");
        try {
            RightNowConnection connection = open("https", https.getPort(), "password=secret;enablemtomsupport=false;"
                    + "truststore=" + keyStore + ";truststorepassword=changeit");
            assertEquals(2, connection.session.getCallCount());
            assertTrue(connection.queryCsv("SELECT Incident.ID FROM Incident").getTables().get(0).getRows().size() > 0);
        } finally {
            https.stop();
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }
}
