/*
 * Tests the SOAP transport below the JDBC layer. open builds a RightNowAdapter, takes its settings
 * from openConnection(""), makes a session with openSession, gets a RightNowConnection from
 * createQuery, and only then calls open(settings), which writes the metadata change time into
 * those settings. The tests call queryCsv, toRoql and executeBatch directly, feed
 * QueryResultReader hand-made CSV pages with query nodes built from metadata XML loaded through
 * createMetadata, and count round trips through the session's call count.
 */
package com.ellefen.lanlaren.adapter.rightnow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ellefen.lanlaren.adapter.AdapterContext;
import com.ellefen.lanlaren.adapter.AdapterRecord;
import com.ellefen.lanlaren.adapter.RowReader;
import com.ellefen.lanlaren.adapter.WriteBatch;
import com.ellefen.lanlaren.adapter.metadata.ClassMapping;
import com.ellefen.lanlaren.adapter.metadata.MetaDataClassBase;
import com.ellefen.lanlaren.adapter.metadata.MetaDataNode;
import com.ellefen.lanlaren.adapter.metadata.MetaDataRequest;
import com.ellefen.lanlaren.adapter.metadata.MetaDataColumn;
import com.ellefen.lanlaren.adapter.metadata.MetaDataField;
import com.ellefen.lanlaren.adapter.metadata.MetaDataSource;
import com.ellefen.lanlaren.adapter.query.NestedQueryNode;
import com.ellefen.lanlaren.adapter.query.QueryNode;
import com.ellefen.lanlaren.adapter.rightnow.soap.CsvTable;
import com.ellefen.lanlaren.adapter.rightnow.soap.CsvTables;
import com.ellefen.lanlaren.adapter.rightnow.soap.GenericObject;
import com.ellefen.lanlaren.adapter.rightnow.soap.QueryResult;
import com.ellefen.lanlaren.error.AdapterException;
import com.lanlaren.adapter.rightnow.metadata.RightNowDatabaseMetaData;

import stubs.rightnow.RightNowStandIn;

/** The SOAP transport against the stand-in web service, through RightNowAdapter and RightNowConnection.open. */
class SoapTransportTest {
    /**
     * A statement context whose call callback does nothing and a connection info whose one method
     * always returns false.
     */
    private static final AdapterContext CONTEXT = new AdapterContext() {
        public StatementInfo getStatement() {
            return calls -> { };
        }

        public ConnectionInfo getConnectionInfo() {
            return () -> false;
        }
    };
    private static RightNowStandIn standIn;
    /**
     * Set on each open and read by contact() through createMetadata, so contact() works only after
     * open.
     */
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
        // The login string uses the same lowercase keys RightNowPropertiesTest parses; the options
        // are appended after the user id.
        String location = "loginurl=" + scheme + "://localhost:" + port + "/cgi-bin/test.cfg/services/soap;userid=admin;"
                + options;
        settings = (RightNowSettings) adapter.openConnection("");
        RightNowConnection connection = (RightNowConnection) adapter.createQuery(CONTEXT,
                adapter.openSession(location), null);
        // open must follow createQuery, since it needs both the session and the settings object it
        // fills in.
        connection.open(settings);
        return connection;
    }

    @Test
    void openReadsTheMetadataChangeTime() throws AdapterException {
        RightNowConnection connection = open("http", standIn.getPort(), "password=secret");
        // The change time is stored as an ISO-8601 UTC timestamp ending in Z.
        assertTrue(settings.getMetadataLastChangeTime().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"),
                settings.getMetadataLastChangeTime());
        // the change time and the USE probe
        assertEquals(2, connection.session.getCallCount());
    }

    @Test
    void wrongPasswordIsRefused() {
        // The wrong password already fails inside open, with the SOAP fault code and SQLState
        // HY000.
        AdapterException e = assertThrows(AdapterException.class,
                () -> open("http", standIn.getPort(), "password=wrong"));
        assertEquals(RightNowError.soapFaultDetailCode, e.getErrorCode());
        assertEquals("HY000", e.getSqlState());
    }

    @Test
    void queryCsvPagesUntilAShortPage() throws AdapterException {
        RightNowConnection connection = open("http", standIn.getPort(), "password=secret;wsfetchsize=2");
        String roql = "SELECT Incident.ID FROM Incident";
        // Setting the fetchSize field directly overrides wsfetchsize=2 for this one call, which
        // reads every ID in one page to learn the total; that total must stay under 1000.
        connection.fetchSize = 1000;
        int total = connection.queryCsv(roql + " LIMIT 1000 OFFSET 0").getTables().get(0).getRows().size();
        assertTrue(total > 2);

        connection.fetchSize = 2;
        int calls = connection.session.getCallCount();
        RightNowQueryOptions options = new RightNowQueryOptions();
        options.roql = roql;
        // A node on Incident with no columns, enough for the reader to count rows.
        QueryNode node = new QueryNode(new MetaDataRequest(null, "Incident", null, new MetaDataColumn[0]),
                new MetaDataField[0], new NestedQueryNode[0], new QueryNode[0], null, null, false);
        QueryResultReader reader = new QueryResultReader(connection, node, options);
        // The reader takes the first page from loadPage and fetches the following pages itself
        // until a page holds fewer than 2 lines.
        reader.loadPage(connection.queryCsv(connection.addLimitOffset(roql, 2, 0)));
        int rows = 0;
        while (reader.next())
            rows++;
        assertEquals(total, rows);
        // For 5 rows the pages hold 2, 2 and 1 lines, 3 calls; for 4 rows they hold 2, 2 and an
        // empty page, also 3; both equal total / 2 + 1.
        assertEquals(total / 2 + 1, connection.session.getCallCount() - calls);
    }

    /** A table Contact read from metadata cache elements: an Object element holding Field elements. */
    private MetaDataClassBase contact(String fields) throws AdapterException {
        // Uses the settings left by the last open; the ID field is written first, so getItem(0) of
        // the class is ID and any extra fields follow in order.
        MetaDataSource source = new RightNowAdapter("test").createMetadata(settings);
        source.load(new ByteArrayInputStream(("<Native xmlns:rightnow=\"" + RightNowDatabaseMetaData.NAMESPACE_URI
                + "\"><Object name=\"Contact\" rightnow:namespace=\"urn:objects.ws.rightnow.com/v1_2\" canQuery=\"true\" "
                + "canUpdate=\"true\" rightnow:metaDataClasses=\"Contact\">" + field("ID", "BIGINT", "Contact", "ID") + fields
                + "</Object></Native>").getBytes(StandardCharsets.UTF_8)));
        return source.getItem(0);
    }

    /**
     * Commas in path become dots in the field name; the attribute name metaDataAtributes is
     * written as the loader reads it.
     */
    private static String field(String type, String sqlType, String classes, String path) {
        return "<Field name=\"" + path.replace(',', '.') + "\" nativeType=\"" + type + "\" sqlType=\"" + sqlType
                + "\" rightnow:metaDataClasses=\"" + classes + "\" rightnow:metaDataAtributes=\"" + path + "\"/>";
    }

    /** A query of the table's ID; with an alias, a child table joined to its parent. */
    private static QueryNode node(MetaDataClassBase cls, String alias, QueryNode... children) {
        // With no alias the node is a root query; with an alias a MetaDataNode mapped to that
        // alias makes it a joined child, and the last constructor argument is then true.
        MetaDataNode relation = alias == null ? null : new MetaDataNode(cls, null);
        if (relation != null)
            relation.setMapping(new ClassMapping(alias, cls));
        // Each node selects only item 0 of the class, the ID.
        return new QueryNode(new MetaDataRequest(null, cls.getName(), cls,
                new MetaDataColumn[] { new MetaDataColumn(cls.getItem(0), "ID", 0, false) }),
                new MetaDataField[] { new MetaDataField(cls.getItem(0)) }, new NestedQueryNode[0], children, null,
                relation, relation != null);
    }

    /** Reads a page of CSV lines as main key:nested keys. */
    private static String read(QueryResultReader reader, String... lines) throws AdapterException {
        // A page is one CSV table whose lines are "main,nested" pairs.
        CsvTables page = new CsvTables();
        page.getTables().add(new CsvTable());
        page.getTables().get(0).getRows().addAll(List.of(lines));
        reader.loadPage(page);
        StringBuilder sb = new StringBuilder();
        while (reader.next()) {
            // Value 0 is the main key; the nested reader yields the child keys that belong to the
            // current main row.
            sb.append(' ').append(reader.getValue(0)).append(':');
            RowReader nested = reader.getNestedReader(0);
            while (nested.next())
                sb.append(((AdapterRecord) nested).getValue(0)).append(',');
        }
        return sb.toString();
    }

    @Test
    void readersEndWithTheirRowsAndStartAfreshOnANewResult() throws AdapterException {
        RightNowConnection connection = open("http", standIn.getPort(), "password=secret");
        MetaDataClassBase contact = contact("");
        connection.fetchSize = 10;
        QueryResultReader reader = new QueryResultReader(connection, node(contact, null, node(contact, "i")),
                new RightNowQueryOptions());
        assertEquals(" 1:7,8, 2:9,", read(reader, "1,7", "1,8", "2,9"));
        // the new result's first key is the last key read before
        assertEquals(" 2:5, 3:6,", read(reader, "2,5", "3,6"));

        // A result set over two empty GenericObjects; the cap of 5 ends the loop even if next()
        // never returns false, so such a fault shows as a wrong count rather than a hang.
        RightNowResultSet set = new RightNowResultSet(connection, node(contact, null), null);
        QueryResult result = new QueryResult();
        result.getResults().add(new GenericObject());
        result.getResults().add(new GenericObject());
        set.setRows(List.of(result));
        int rows = 0;
        while (rows < 5 && set.next())
            rows++;
        assertEquals(2, rows);
    }

    @Test
    void nestedColumnsAndFieldsKeepTheirPlace() throws AdapterException {
        RightNowConnection connection = open("http", standIn.getPort(), "password=secret");
        // The class chain behind the custom fields; path "CustomFields,c,shoe_size" yields the
        // field name CustomFields.c.shoe_size.
        String classes = "Contact,GenericObject,ContactCustomFieldsc";
        MetaDataClassBase contact = contact(field("INTEGER", "INTEGER", classes, "CustomFields,c,shoe_size")
                + field("BOOLEAN", "BOOLEAN", classes, "CustomFields,c,vip"));
        // a child table of a child table
        assertEquals("SELECT Contact.ID, t.ID, f.ID FROM Contact ORDER BY 1",
                connection.toRoql(node(contact, null, node(contact, "t", node(contact, "f")))));

        // two fields below the same two levels of nested objects
        WriteBatch batch = new WriteBatch();
        batch.operation = 3;
        // The three columns are items 0 to 2 in load order: ID, shoe_size and vip.
        batch.columns = new MetaDataColumn[3];
        for (int i = 0; i < 3; i++)
            batch.columns[i] = new MetaDataColumn(contact.getItem(i), contact.getItem(i).getName(), 0, false);
        batch.request = new MetaDataRequest(null, "Contact", contact, batch.columns);
        // Column 0, the ID, is the key that picks the row to write.
        batch.keyIndexes = new int[] { 0 };
        // One row: Contact 3 gets shoe size 41 and vip true.
        batch.rows = new Object[][] { { 3L, 41, true } };
        assertEquals(1, connection.executeBatch(batch));
        // Both fields are written, and the boolean comes back as 1 in the CSV.
        assertEquals(List.of("41,1"), connection.queryCsv("SELECT Contact.CustomFields.c.shoe_size, "
                + "Contact.CustomFields.c.vip FROM Contact WHERE Contact.ID = 3").getTables().get(0).getRows());
    }

    @Test
    void soapFaultReachesRightNowError() throws AdapterException {
        RightNowConnection connection = open("http", standIn.getPort(), "password=secret");
        // Querying an unknown object gives a SOAP fault, turned into the fault code with the
        // object's name in the message.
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
        // Exit code 0 shows the store was written before the server reads it.
        assertEquals(0, keytool.waitFor());

        // The same file serves as the server's key store and as the client's trust store below.
        RightNowStandIn https = RightNowStandIn.start(0, "test", "admin", "secret", keyStore.toString(), "changeit");
        try {
            RightNowConnection connection = open("https", https.getPort(), "password=secret;enablemtomsupport=false;"
                    + "truststore=" + keyStore + ";truststorepassword=changeit");
            assertEquals(2, connection.session.getCallCount());
            assertTrue(connection.queryCsv("SELECT Incident.ID FROM Incident").getTables().get(0).getRows().size() > 0);
        } finally {
            https.stop();
            // Clears the JVM-wide trust-store properties so later tests in the same JVM do not run
            // with this temporary file.
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }
}
