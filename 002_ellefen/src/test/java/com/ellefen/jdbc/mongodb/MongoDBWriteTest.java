/*
 * Runs SQL writes through the JDBC driver against a MongoStandIn server that is started fresh for
 * every test, so each test sees the same seeded data: regions holds BE, GE and TI, and customers
 * holds six documents. Every test opens its connections through connect, which records them, and
 * after the test the connections are closed and the server is shut down. The helpers rows and
 * update run plain statements, and rows turns each result row into one "|"-joined string so that
 * whole results can be compared as lists. The tests cover row counts, transaction modes, refused
 * writes and the statistics procedures.
 */
package com.ellefen.jdbc.mongodb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bwaldvogel.mongo.MongoServer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stubs.mongodb.MongoStandIn;

/** INSERT, UPDATE, DELETE, transactions, read-only and the statistics commands against a fresh stand-in. */
class MongoDBWriteTest
{
    /**
     * Set again before each test by start, so no data carries over from one test to the next.
     */
    private MongoServer server;
    /**
     * Every connection opened through connect, kept so that stop can close them before the server
     * goes down.
     */
    private final List<Connection> connections = new ArrayList<>();

    @BeforeEach
    void start() throws Exception
    {
        // Port 0 lets the system pick a free port, which connect later reads back. The four nulls
        // start the server with no login and no key store, as open in MongoDBSessionTest shows by
        // passing a user, a password and a key store in these places.
        server = MongoStandIn.start(0, null, null, null, null);
    }

    @AfterEach
    void stop() throws Exception
    {
        // Closes the connections before the server is shut down, so that none of them outlives the
        // server it is talking to.
        for (Connection c : connections)
            c.close();
        server.shutdownNow();
    }

    private Connection connect(String properties) throws SQLException
    {
        // The real port is only known once the server is running. Extra properties follow the port
        // as ";key=value" pairs, for example ";readonly=true".
        Connection c = DriverManager.getConnection("jdbc:ellefen:mongodb://localhost:" + server.getLocalAddress().getPort()
                + properties);
        connections.add(c);
        return c;
    }

    /** The rows of a query or CALL, each as its values joined by "|". */
    private static List<String> rows(Connection c, String sql) throws SQLException
    {
        List<String> rows = new ArrayList<>();
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql))
        {
            while (rs.next())
            {
                StringBuilder row = new StringBuilder();
                // JDBC columns are numbered from 1, and a separator goes only between values. A
                // SQL NULL comes out of getString as null and is appended as the text "null".
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                    row.append(i > 1 ? "|" : "").append(rs.getString(i));
                rows.add(row.toString());
            }
        }
        return rows;
    }

    private static int update(Connection c, String sql) throws SQLException
    {
        try (Statement s = c.createStatement())
        {
            // Returns the count of affected rows that the driver reports. The statement is closed
            // even when executeUpdate throws.
            return s.executeUpdate(sql);
        }
    }

    @Test
    void insertUpdateAndDeleteShowInAFollowingSelect() throws Exception
    {
        Connection c = connect("");
        // A single INSERT with two value tuples reports 2 rows.
        assertEquals(2, update(c, "INSERT INTO regions (code, name, population) VALUES ('VS', 'Valais', 348503), ('ZH', 'Zurich', 1553423)"));
        try (PreparedStatement insert = c.prepareStatement("INSERT INTO regions (code, name, population) VALUES (?, ?, ?)"))
        {
            insert.setString(1, "JU");
            insert.setString(2, "Jura");
            insert.setLong(3, 73709);
            assertEquals(1, insert.executeUpdate());
        }
        // Setting population to itself leaves that field as it is. The filter above 1000000
        // matches ZH (1553423) and the seeded BE (1043132), so the count is 2 and both names
        // become "big".
        try (PreparedStatement set = c.prepareStatement("UPDATE regions SET name = ?, population = population WHERE population > ?"))
        {
            set.setString(1, "big");
            set.setInt(2, 1000000);
            assertEquals(2, set.executeUpdate());
        }
        // Of the three codes, TI is seeded and JU was just inserted, but XX does not exist, so 2
        // rows are deleted.
        assertEquals(2, update(c, "DELETE FROM regions WHERE code IN ('TI', 'JU', 'XX')"));
        // This is what remains: the seeded BE and GE, plus VS and ZH from the first INSERT. BE and
        // ZH carry the name set by the UPDATE.
        assertEquals(List.of("BE|big|1043132", "GE|Geneva|506343", "VS|Valais|348503", "ZH|big|1553423"),
                rows(c, "SELECT code, name, population FROM regions ORDER BY code"));
        // A DELETE without WHERE removes all four remaining documents, and COUNT(*) then gives
        // "0".
        assertEquals(4, update(c, "DELETE FROM regions"));
        assertEquals(List.of("0"), rows(c, "SELECT COUNT(*) FROM regions"));
    }

    @Test
    void aCollectionWithArraysKeepsARowPerDocumentAndTakesADelete() throws Exception
    {
        Connection c = connect("");
        // Each customer document stays a single row, however many elements its arrays have. The
        // tags array is rendered as text, and an empty array as "[]".
        List<String> customers = rows(c, "SELECT name, tags FROM customers");
        assertEquals(6, customers.size(), customers.toString());
        assertTrue(customers.containsAll(List.of("Chen Li|[]", "Fatima Haddad|[\"gold\", \"vip\"]")), customers.toString());
        // A DELETE on this collection works on whole documents: removing one leaves five of the
        // six.
        assertEquals(1, update(c, "DELETE FROM customers WHERE name = 'Chen Li'"));
        assertEquals(List.of("5"), rows(c, "SELECT COUNT(*) FROM customers"));
    }

    @Test
    void transactionModes() throws Exception
    {
        // In BatchEmulated mode, work done with autocommit off is held back. The SELECT below
        // still shows BE, GE and TI, without VS and with BE, so neither the INSERT nor the DELETE
        // is visible yet.
        Connection batch = connect(";transactionmode=BatchEmulated");
        batch.setAutoCommit(false);
        update(batch, "INSERT INTO regions (code) VALUES ('VS')");
        update(batch, "DELETE FROM regions WHERE code = 'BE'");
        assertEquals(List.of("BE", "GE", "TI"), rows(batch, "SELECT code FROM regions ORDER BY code"));
        // Rollback discards both pending writes. The UPDATE and INSERT that follow are applied
        // only when commit runs, which gives Geneve and the new JU.
        batch.rollback();
        update(batch, "UPDATE regions SET name = 'Geneve' WHERE code = 'GE'");
        update(batch, "INSERT INTO regions (code, name) VALUES ('JU', 'Jura')");
        batch.commit();
        assertEquals(List.of("BE|Bern", "GE|Geneve", "JU|Jura", "TI|Ticino"), rows(batch, "SELECT code, name FROM regions ORDER BY code"));

        // With no transaction mode given, turning autocommit off is refused with error code 7001.
        assertEquals(7001, assertThrows(SQLException.class, () -> connect("").setAutoCommit(false)).getErrorCode());

        // In Ignore mode, turning autocommit off is accepted, but each write takes effect at once.
        // Rollback then fails with 7002, and JU, added by the earlier commit, stays deleted.
        Connection ignore = connect(";transactionmode=Ignore");
        ignore.setAutoCommit(false);
        update(ignore, "DELETE FROM regions WHERE code = 'JU'");
        assertEquals(7002, assertThrows(SQLException.class, ignore::rollback).getErrorCode());
        assertEquals(List.of("BE", "GE", "TI"), rows(ignore, "SELECT code FROM regions ORDER BY code"));
    }

    @Test
    void refusedWrites() throws Exception
    {
        // A write is refused with SQLState 25006 whether read-only comes from the readonly=true
        // property or from setReadOnly(true).
        assertEquals("25006", assertThrows(SQLException.class,
                () -> update(connect(";readonly=true"), "DELETE FROM regions")).getSQLState());
        Connection c = connect("");
        c.setReadOnly(true);
        assertEquals("25006", assertThrows(SQLException.class, () -> update(c, "INSERT INTO regions (code) VALUES ('VS')"))
                .getSQLState());
        c.setReadOnly(false);
        // a child table made from a sub-document, and a key the server already has
        assertThrows(SQLException.class, () -> update(c, "UPDATE CUSTOMERS_ADDRESS SET city = 'Basel'"));
        // 11000 is MongoDB's duplicate-key error code, and the driver passes it through as the
        // SQLException error code.
        assertEquals(11000, assertThrows(SQLException.class,
                () -> update(c, "INSERT INTO regions (_id, code) VALUES ('5f1d00000000000000000001', 'XX')")).getErrorCode());
        // None of the refused writes above changed the regions collection.
        assertEquals(List.of("BE", "GE", "TI"), rows(c, "SELECT code FROM regions ORDER BY code"));
        // Running a SELECT through executeUpdate is refused with SQLState 07000.
        assertEquals("07000", assertThrows(SQLException.class, () -> update(c, "SELECT code FROM regions")).getSQLState());
    }

    @Test
    void statisticsCommandsCountTheQueriesRun() throws Exception
    {
        Connection c = connect("");
        // The driver's metadata lists exactly these two procedures, in this order.
        assertEquals(List.of("GET_STATS", "ENABLE_STATS"), procedures(c.getMetaData().getProcedures(null, null, "%")));
        // Turning statistics on returns a single row holding "ok".
        assertEquals(List.of("ok"), rows(c, "CALL ENABLE_STATS(true)"));
        assertEquals(3, rows(c, "SELECT code FROM regions").size());
        // The row begins with the enabled flag and is followed by two counts, each of which is 3
        // after the one SELECT above that returned 3 rows. The JDBC escape form {call ...} is
        // accepted as well as plain CALL.
        assertEquals(List.of("true|3|3"), rows(c, "{call GET_STATS()}"));
        try (PreparedStatement off = c.prepareStatement("{call ENABLE_STATS(?)}"))
        {
            off.setBoolean(1, false);
            // execute returns true because the call produces a result set.
            assertTrue(off.execute());
        }
        // split takes a regular expression, so the "|" must be escaped. The first field is the
        // enabled flag, which is now false.
        assertEquals("false", rows(c, "CALL GET_STATS()").get(0).split("\\|")[0]);
    }

    /**
     * Collects the PROCEDURE_NAME column of a getProcedures result, in the order the driver
     * returns it, and then closes the result set.
     */
    private static List<String> procedures(ResultSet rs) throws SQLException
    {
        List<String> names = new ArrayList<>();
        while (rs.next())
            names.add(rs.getString("PROCEDURE_NAME"));
        rs.close();
        return names;
    }
}
