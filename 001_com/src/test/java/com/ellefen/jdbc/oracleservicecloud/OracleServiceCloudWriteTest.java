/*
 * Covers writes, read-only refusals, procedures, SOAP value writers and the bulk-load factory
 * through DriverManager, on a server separate from the read tests so their expected rows stay
 * fixed. writer is one shared writable connection to the operational database with test procedures
 * enabled; tests that need read-only behaviour open another connection or switch writer and switch
 * it back. run executes any SQL and turns an update count into a one-element list, so updates and
 * selects are both checked as lists. The SOAP handlers are driven directly with a StAX writer,
 * bypassing JDBC.
 */
package com.ellefen.jdbc.oracleservicecloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ellefen.jdbc.extensions.DDBulkLoadFactory;
import com.ellefen.jdbc.rightnowbase.BaseMessages;
import com.ellefen.lanlaren.adapter.rightnow.NamedIdHierarchyHandler;
import com.ellefen.lanlaren.adapter.rightnow.ObjectValueListHandler;
import com.ellefen.lanlaren.adapter.rightnow.soap.DataType;
import com.ellefen.lanlaren.adapter.rightnow.soap.NamedReference;
import com.ellefen.lanlaren.adapter.rightnow.soap.TreeNode;
import com.ellefen.lanlaren.error.AdapterException;

import stubs.rightnow.RightNowStandIn;

/** Writes, the read-only rules, procedures and the bulk-load factory, against a stand-in of their own. */
class OracleServiceCloudWriteTest {
    private static RightNowStandIn server;
    private static String url;
    private static Connection writer;

    @BeforeAll
    static void start() throws Exception {
        server = RightNowStandIn.start(0, "iface", "ada", "secret", null, null);
        url = "jdbc:ellefen:oracleservicecloud://localhost;loginurl=http://localhost:" + server.getPort()
                + "/cgi-bin/iface.cfg/services/soap";
        // readonly=false works only together with the operational database, since the default is
        // the report database, which refuses it with 7005.
        writer = connect(";readonly=false;oracleserviceclouddatabase=operational;enabletestprocs=1");
    }

    @AfterAll
    static void stop() throws Exception {
        if (writer != null)
            writer.close();
        server.stop();
    }

    /**
     * options is appended raw, so it must begin with ";"; connect("") opens with the defaults, a
     * read-only report connection.
     */
    private static Connection connect(String options) throws SQLException {
        Properties p = new Properties();
        p.setProperty("user", "ada");
        p.setProperty("password", "secret");
        return DriverManager.getConnection(url + options, p);
    }

    /**
     * Nulls print as "null", commas inside values are not escaped, and the result set is closed
     * after reading.
     */
    private static List<String> rows(ResultSet rs) throws SQLException {
        List<String> rows = new ArrayList<>();
        while (rs.next()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                sb.append(i > 1 ? "," : "").append(rs.getString(i));
            rows.add(sb.toString());
        }
        rs.close();
        return rows;
    }

    /**
     * Statement.execute returns true only when a result set comes back; otherwise the update count
     * is wrapped, so a one-row DELETE gives ["1"].
     */
    private static List<String> run(Connection c, String sql) throws SQLException {
        try (Statement st = c.createStatement()) {
            return st.execute(sql) ? rows(st.getResultSet()) : List.of(String.valueOf(st.getUpdateCount()));
        }
    }

    @Test
    void insertUpdateAndDeleteShowInSelect() throws SQLException {
        // A multi-row VALUES list mixes bound parameters with literals; RETURN_GENERATED_KEYS asks
        // for the new IDs.
        try (PreparedStatement ps = writer.prepareStatement("INSERT INTO Widget (Name, Weight) VALUES (?, ?), ('Pin', 1)",
                Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, "Cog");
            ps.setInt(2, 7);
            assertEquals(2, ps.executeUpdate());
            // Two rows are inserted, and their keys 3 and 4 follow the existing Gear (1) and Lever
            // (2).
            assertEquals(List.of("3", "4"), rows(ps.getGeneratedKeys()));
        }
        // '%e%' matches Gear and Lever but not Cog or Pin, hence an update count of 2.
        try (PreparedStatement ps = writer.prepareStatement("UPDATE Widget SET Weight = ? WHERE Name LIKE ?")) {
            ps.setInt(1, 9);
            ps.setString(2, "%e%");
            assertEquals(2, ps.executeUpdate());
        }
        // Removes Pin, ID 4.
        assertEquals(List.of("1"), run(writer, "DELETE FROM Widget WHERE ID = 4"));
        // After these steps Gear and Lever weigh 9 and Cog keeps its inserted 7.
        assertEquals(List.of("1,Gear,9", "2,Lever,9", "3,Cog,7"), run(writer, "SELECT ID, Name, Weight FROM Widget"));
        // a child table goes out as an Update of its parent object with an action
        assertEquals(List.of("1"), run(writer, "INSERT INTO Incident_Threads (Incident_ID, Text) VALUES (2, 'Cleaned')"));
        // Deleting a thread takes the same parent-update path; the select then finds only the text
        // inserted above.
        assertEquals(List.of("1"), run(writer, "DELETE FROM Incident_Threads WHERE ID = 3"));
        assertEquals(List.of("Cleaned"), run(writer, "SELECT Text FROM Incident_Threads WHERE Incident_ID = 2"));
    }

    @Test
    void writesTheMetadataForbidsAreRefused() {
        // An Incident insert giving only PrimaryContact_ID fails with 23502, the standard not-null
        // SQLState.
        assertEquals("23502", assertThrows(SQLException.class,
                () -> run(writer, "INSERT INTO Incident (PrimaryContact_ID) VALUES (1)")).getSQLState());
        // LOOKUPNAME may not be set by UPDATE, which gives SQLState 42808.
        assertEquals("42808", assertThrows(SQLException.class,
                () -> run(writer, "UPDATE Contact SET LOOKUPNAME = 'x'")).getSQLState());
        // A DELETE on Contact_Interests is refused with driver code 10009.
        assertEquals(10009, assertThrows(SQLException.class,
                () -> run(writer, "DELETE FROM Contact_Interests")).getErrorCode());
    }

    @Test
    void readOnlyConnectionRefusesWrites() throws SQLException {
        try (Connection reader = connect("")) {
            // A write on a read-only connection fails with 25006, the standard SQLState for a
            // read-only transaction.
            assertEquals("25006", assertThrows(SQLException.class,
                    () -> run(reader, "DELETE FROM Widget")).getSQLState());
            // the report database is read-only
            assertEquals(7005, assertThrows(SQLException.class, () -> reader.setReadOnly(false)).getErrorCode());
        }
        // writer is shared, so the finally puts it back in write mode; otherwise every later write
        // test would fail.
        writer.setReadOnly(true);
        try {
            assertThrows(SQLException.class, () -> run(writer, "UPDATE Widget SET Weight = 1"));
        } finally {
            writer.setReadOnly(false);
        }
    }

    @Test
    void reportsAndProceduresReturnRows() throws SQLException {
        // Reports are listed with their numeric suffix next to the built-in procedures; 2 in the
        // type column is DatabaseMetaData.procedureReturnsResult.
        assertTrue(rows(writer.getMetaData().getProcedures(null, null, "%")).containsAll(List.of(
                "ada,RIGHTNOW,CONTACTS_BY_TYPE_100001,null,null,null,null,2,CONTACTS_BY_TYPE_100001",
                "ada,RIGHTNOW,GETVALUESFORNAMEDID,null,null,null,null,2,GETVALUESFORNAMEDID")));
        // Fields 3 and 5 are COLUMN_NAME and DATA_TYPE, and -5 is Types.BIGINT, so the procedure
        // takes one BIGINT parameter named REPORT_ID.
        assertEquals(List.of("REPORT_ID,-5"), rows(writer.getMetaData().getProcedureColumns(null, null,
                "GETANALYTICSREPORTCOLUMNS", "%")).stream().map(r -> r.split(",")[3] + "," + r.split(",")[5]).toList());
        // JDBC escape-call syntax; the one parameter is a report filter in the name-operator-value
        // form that TokenizerTest splits, with the name quoted because it holds a space.
        try (CallableStatement cs = writer.prepareCall("{call CONTACTS_BY_TYPE_100001(?)}")) {
            cs.setString(1, "'Contact Type' = Customer");
            assertEquals(List.of("1,Ada,Lovelace,Customer", "3,Grace,Hopper, \"Amazing\",Customer"),
                    rows(cs.executeQuery()));
        }
        // The plain CALL form without escape braces works through run as well; the result is
        // id,name pairs of the named-ID list.
        assertEquals(List.of("1,Customer", "2,Partner"), run(writer, "CALL GETVALUESFORNAMEDID(NULL, 'Contact.ContactType')"));
        SQLException e = assertThrows(SQLException.class, () -> run(writer, "CALL GETANALYTICSREPORTCOLUMNS(NULL)"));
        // A null report id comes back as error code 40 with the service's message passed through.
        assertEquals(40, e.getErrorCode());
        assertEquals("Invalid Parameter: ReportID", e.getMessage());
    }

    @Test
    void queryObjectsSendsItsLiteralsAsWritten() throws SQLException {
        // The non-ASCII ß must survive the insert and the later query.
        assertEquals(List.of("1"), run(writer, "INSERT INTO Contact (Name_First, Name_Last) VALUES ('Hans', 'Weiß')"));
        // The SQL literal doubles its inner quotes, so the procedure receives ROQL containing
        // 'Weiß'; the result column is named by its path, Name.Last.
        try (Statement st = writer.createStatement(); ResultSet rs = st.executeQuery(
                "CALL QUERYOBJECTS('SELECT Contact FROM Contact WHERE Contact.Name.Last = ''Weiß''')")) {
            assertTrue(rs.next());
            assertEquals("Weiß", rs.getString("Name.Last"));
        }
    }

    @Test
    void hierarchyAndObjectListValuesAreWrittenOrRefused() throws Exception {
        // written as a field value of a request object: ns2, ns3 and xsi are bound around it
        StringWriter out = new StringWriter();
        // The prefixes ns2, ns3 and xsi are bound on the enclosing element, as the handler expects
        // when writing a field value.
        XMLStreamWriter w = XMLOutputFactory.newDefaultFactory().createXMLStreamWriter(out);
        w.writeStartElement("RNObjects");
        w.writeNamespace("ns2", "urn:generic.ws.rightnow.com/v1_2");
        w.writeNamespace("ns3", "urn:base.ws.rightnow.com/v1_2");
        w.writeNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
        // A tree node with id 2 and one parent reference with id 1; only the tail of the output is
        // checked, and the whole text is shown if that check fails.
        TreeNode node = new TreeNode();
        node.setId(2L);
        NamedReference parent = new NamedReference();
        parent.setId(1L);
        node.getChildren().add(parent);
        NamedIdHierarchyHandler.INSTANCE.writeSoapValue(node, w, null, DataType.NAMED_ID_HIERARCHY);
        w.flush();
        assertTrue(out.toString().endsWith("<ns3:Parents xsi:type=\"n2:NamedReadOnlyID\" xmlns:xsi="
                + "\"http://www.w3.org/2001/XMLSchema-instance\"><ns3:ID id=\"1\"></ns3:ID></ns3:Parents></ns2:NamedIDHierarchyValue>"),
                out::toString);
        // An empty object list is refused with an AdapterException rather than written as an empty
        // element.
        AdapterException e = assertThrows(AdapterException.class,
                () -> ObjectValueListHandler.INSTANCE.writeSoapValue(List.of(), w, null, DataType.OBJECT_LIST));
        assertEquals("Size of ObjectValueList is 0. It is not handled.", e.getMessage());
    }

    @Test
    void bulkLoadFactoryRefusesNullClosedAndForeignConnections() throws SQLException {
        // Expected texts come from BaseMessages, so the test compares against whatever text each
        // code maps to rather than against fixed strings.
        BaseMessages messages = new BaseMessages();
        assertEquals(messages.getMessage(6164, null),
                assertThrows(SQLException.class, () -> DDBulkLoadFactory.getInstance(null)).getMessage());
        Connection closed = connect("");
        // A live connection of this driver yields a factory; once closed, the same connection
        // fails with message 6166.
        assertNotNull(DDBulkLoadFactory.getInstance(closed));
        closed.close();
        assertEquals(messages.getMessage(6166, null),
                assertThrows(SQLException.class, () -> DDBulkLoadFactory.getInstance(closed)).getMessage());
        // The proxy answers every call with Boolean false, so a check such as isClosed() sees an
        // open connection and the proxy reaches the refusal for connections of another driver,
        // message 6165.
        Connection foreign = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
                new Class<?>[] { Connection.class }, (proxy, method, args) -> false);
        assertEquals(messages.getMessage(6165, null),
                assertThrows(SQLException.class, () -> DDBulkLoadFactory.getInstance(foreign)).getMessage());
    }
}
