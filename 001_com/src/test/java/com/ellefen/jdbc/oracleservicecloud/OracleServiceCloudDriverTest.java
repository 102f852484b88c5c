/*
 * Drives the driver end to end through DriverManager. start launches a local SOAP server on a free
 * port, builds the JDBC URL around its login URL and opens one connection that most tests share;
 * tests needing other options open their own from the same url with extra ";key=value" pairs
 * appended. rows and query flatten a result set into comma-joined strings, so a whole result
 * compares as one List. The tests cover refused logins, catalog, column and key metadata, filtered
 * and sorted selects, joins that span fetch pages, attachment bytes and the SQLStates of bad SQL.
 */
package com.ellefen.jdbc.oracleservicecloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.rightnow.RightNowStandIn;

/** The driver through DriverManager against the stand-in web service. */
class OracleServiceCloudDriverTest {
    private static RightNowStandIn server;
    private static String url;
    private static Connection connection;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 is passed and the URL is then built from getPort(), so the port the server really
        // bound is read back; "ada" and "secret" are the login that credentials("secret")
        // supplies.
        server = RightNowStandIn.start(0, "iface", "ada", "secret", null, null);
        // Connection options follow the host as ";key=value" pairs; tests extend this string, for
        // example url + ";wsfetchsize=1".
        url = "jdbc:ellefen:oracleservicecloud://localhost;loginurl=http://localhost:" + server.getPort()
                + "/cgi-bin/iface.cfg/services/soap";
        connection = DriverManager.getConnection(url, credentials("secret"));
    }

    @AfterAll
    static void stop() throws Exception {
        // The null check lets stop run even when start failed before the connection was made.
        if (connection != null)
            connection.close();
        server.stop();
    }

    /**
     * A null password leaves the key out of the Properties altogether rather than setting it
     * empty, which is how the refusal test builds a login without a password.
     */
    private static Properties credentials(String password) {
        Properties p = new Properties();
        p.setProperty("user", "ada");
        if (password != null)
            p.setProperty("password", password);
        return p;
    }

    /**
     * SQL NULL comes back from getString as null, and StringBuilder.append writes it as the text
     * "null", so contact 3 with no interest reads "3,null". Commas inside a value are not escaped,
     * and the result set is closed once it has been read.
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
     * The result set is fully read and closed inside rows before try-with-resources closes the
     * statement.
     */
    private static List<String> query(String sql) throws SQLException {
        try (Statement st = connection.createStatement()) {
            return rows(st.executeQuery(sql));
        }
    }

    @Test
    void connectRefusesMissingPasswordAndWritableReportDatabase() throws SQLException {
        // A missing password, and a call with no user at all, both fail with error code 6097 and
        // the standard connection-failure SQLState 08001.
        SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url, credentials(null)));
        assertEquals(6097, e.getErrorCode());
        assertEquals("08001", e.getSQLState());
        // no user at all
        assertEquals(6097, assertThrows(SQLException.class, () -> DriverManager.getConnection(url)).getErrorCode());
        // Asking for the report database with readonly=false fails with code 7005; the shared
        // connection, opened without a readonly option, reports itself read-only.
        e = assertThrows(SQLException.class, () -> DriverManager.getConnection(
                url + ";oracleserviceclouddatabase=report;readonly=false", credentials("secret")));
        assertEquals(7005, e.getErrorCode());
        assertTrue(connection.isReadOnly());
    }

    @Test
    void tablesColumnsAndKeys() throws SQLException {
        DatabaseMetaData md = connection.getMetaData();
        assertEquals("Oracle Service Cloud", md.getDatabaseProductName());
        // The lowercase pattern "contact" still finds the table Contact; the catalog column holds
        // the user name, the schema is RIGHTNOW, and the six trailing columns are null.
        assertEquals(List.of("ada,RIGHTNOW,Contact,TABLE,null,null,null,null,null,null"),
                rows(md.getTables(null, "RIGHTNOW", "contact", new String[] { "TABLE" })));
        // The % wildcard in "Contact%" also reaches the child tables, Contact_Interests among
        // them.
        List<String> tables = rows(md.getTables(null, null, "Contact%", null));
        assertTrue(tables.contains("ada,RIGHTNOW,Contact_Interests,TABLE,null,null,null,null,null,null"), tables::toString);
        // A catalog other than the user name yields no tables.
        assertTrue(rows(md.getTables("other", null, "%", null)).isEmpty());
        // The first column matching "Name%" is Name_First, reported as Types.VARCHAR.
        ResultSet rs = md.getColumns(null, null, "Contact", "Name%");
        assertTrue(rs.next());
        assertEquals("Name_First", rs.getString("COLUMN_NAME"));
        assertEquals(java.sql.Types.VARCHAR, rs.getInt("DATA_TYPE"));
        rs.close();
        // Fields 2 and 3 of each key row are TABLE_NAME and COLUMN_NAME, so the primary key of
        // Contact_Interests is the pair ID, Contact_ID in that order.
        assertEquals(List.of("Contact_Interests,ID", "Contact_Interests,Contact_ID"),
                rows(md.getPrimaryKeys(null, null, "Contact_Interests")).stream()
                        .map(r -> r.split(",")[2] + "," + r.split(",")[3]).toList());
        List<String> imported = rows(md.getImportedKeys(null, null, "Contact_Interests"));
        assertEquals(1, imported.size());
        // In JDBC key-row order this reads: parent Contact.ID, child Contact_Interests.Contact_ID,
        // KEY_SEQ 1.
        assertTrue(imported.get(0).startsWith("ada,RIGHTNOW,Contact,ID,ada,RIGHTNOW,Contact_Interests,Contact_ID,1"));
        List<String> exported = rows(md.getExportedKeys(null, null, "Contact"));
        // The exported keys of Contact hold the same row seen from the parent side, plus at least
        // one row from Incident.
        assertTrue(exported.containsAll(imported) && exported.stream().anyMatch(r -> r.contains(",Incident,")),
                exported::toString);
    }

    @Test
    void customPrefixIncludeKeepsThePackageInTableNames() throws SQLException {
        // configoptions carries its own key=value inside the option value; with
        // customprefix=include the custom table is named CO_Widget, not the plain Widget the write
        // tests use under the default strip.
        try (Connection c = DriverManager.getConnection(url + ";configoptions=customprefix=include", credentials("secret"));
                Statement st = c.createStatement()) {
            assertEquals(List.of("1,Gear", "2,Lever"), rows(st.executeQuery("SELECT ID, Name FROM CO_Widget ORDER BY ID")));
        }
    }

    @Test
    void selectFiltersSortsAndLimits() throws SQLException {
        // The parentheses keep the OR inside the AND chain, and the ORDER BY uses the select alias
        // last.
        try (PreparedStatement ps = connection.prepareStatement("SELECT ID, Name_Last AS last FROM Contact "
                + "WHERE CREATEDTIME >= ? AND (Name_Last LIKE ? OR ID IN (1, 2)) AND LOOKUPNAME IS NOT NULL "
                + "ORDER BY last DESC")) {
            ps.setTimestamp(1, Timestamp.valueOf("2024-01-03 00:00:00"));
            ps.setString(2, "Hop%");
            // ID 2 passes through IN and ID 3 through LIKE 'Hop%', and they are ordered descending
            // by last name, Turing before Hopper; the comma and quotes inside the last name come
            // back as they are.
            assertEquals(List.of("2,Turing", "3,Hopper, \"Amazing\""), rows(ps.executeQuery()));
            // setMaxRows keeps the bound parameters and cuts the same ordered result to its first
            // row.
            ps.setMaxRows(1);
            assertEquals(List.of("2,Turing"), rows(ps.executeQuery()));
        }
        // The doubled quote stands for one quote inside the literal, and OFFSET 1 skips the first
        // matching row before LIMIT 2 keeps the next two.
        assertEquals(List.of("2", "3"), query("SELECT ID FROM Contact WHERE Name_Last <> 'O''Brien' LIMIT 2 OFFSET 1"));
    }

    @Test
    void joinsAlongRelations() throws SQLException {
        // With the inner join, contact 3, who has no interests, drops out; ORDER BY 1, 3 sorts by
        // column position.
        assertEquals(List.of("1,Ada Lovelace,Sports", "1,Ada Lovelace,Travel", "2,Alan Turing,Music"),
                query("SELECT c.ID, c.LOOKUPNAME, i.Name FROM Contact c JOIN Contact_Interests i "
                        + "ON i.Contact_ID = c.ID ORDER BY 1, 3"));
        // The left join keeps contact 3 with a null interest, printed by rows as "null".
        assertEquals(List.of("1,Sports", "1,Travel", "2,Music", "3,null"), query("SELECT c.ID, i.Name FROM Contact c "
                + "LEFT JOIN Contact_Interests i ON c.ID = i.Contact_ID ORDER BY c.ID, i.Name"));
        // Writing the join from the child side gives the same pairs, here ordered by interest
        // name.
        assertEquals(List.of("Music,Alan Turing", "Sports,Ada Lovelace", "Travel,Ada Lovelace"),
                query("SELECT i.Name, c.LOOKUPNAME FROM Contact_Interests i JOIN Contact c ON i.Contact_ID = c.ID "
                        + "ORDER BY i.Name"));
        // one line a page: the child rows of a main row go on over a page boundary
        try (Connection paged = DriverManager.getConnection(url + ";wsfetchsize=1", credentials("secret"));
                Statement st = paged.createStatement()) {
            // With one line per page, contact 1's two interests arrive on separate pages and must
            // still land under the same main row, so the result equals the unpaged inner join.
            assertEquals(List.of("1,Sports", "1,Travel", "2,Music"), rows(st.executeQuery("SELECT c.ID, i.Name "
                    + "FROM Contact c JOIN Contact_Interests i ON i.Contact_ID = c.ID ORDER BY 1, 2")));
        }
    }

    @Test
    void attachmentIsReadThroughItsId() throws SQLException {
        // The filter on Contact_ID picks contact 1's attachments, and the Data column is read as
        // bytes and decoded as UTF-8.
        try (Statement st = connection.createStatement();
                ResultSet rs = st.executeQuery("SELECT FileName, Data FROM Contact_FileAttachments WHERE Contact_ID = 1")) {
            assertTrue(rs.next());
            assertEquals("notes.txt", rs.getString(1));
            assertEquals("Notes on the analytical engine.\n", new String(rs.getBytes("Data"), StandardCharsets.UTF_8));
            // Exactly one attachment is expected.
            assertFalse(rs.next());
        }
    }

    @Test
    void badSqlIsAnSqlException() {
        // The standard SQLStates: 42000 for a misspelled keyword, 42S02 for an unknown table,
        // 42S22 for an unknown column.
        assertEquals("42000", assertThrows(SQLException.class, () -> query("SELEC ID FROM Contact")).getSQLState());
        assertEquals("42S02", assertThrows(SQLException.class, () -> query("SELECT ID FROM Nowhere")).getSQLState());
        assertEquals("42S22", assertThrows(SQLException.class, () -> query("SELECT Shoe FROM Contact")).getSQLState());
        // This join is valid SQL, but i.ID = c.ID is not the key pair the metadata reports between
        // Contact and Incident, and it is refused with 42000.
        assertEquals("42000", assertThrows(SQLException.class, () -> query(
                "SELECT c.ID FROM Contact c JOIN Incident i ON i.ID = c.ID")).getSQLState());
        // An aggregate such as COUNT(*) raises SQLFeatureNotSupportedException, a subclass of
        // SQLException.
        assertThrows(java.sql.SQLFeatureNotSupportedException.class, () -> query("SELECT COUNT(*) FROM Contact"));
    }
}
