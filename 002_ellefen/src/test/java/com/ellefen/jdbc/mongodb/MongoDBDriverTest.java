package com.ellefen.jdbc.mongodb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellefen.jdbc.mongodbcloud.CloudConnectionImpl;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.CollectionOptions;
import de.bwaldvogel.mongo.bson.Document;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.mongodb.MongoStandIn;

/** The driver through DriverManager against the MongoDB stand-in and its seed data. */
class MongoDBDriverTest
{
    private static MongoServer server;
    private static Connection connection;

    @BeforeAll
    static void connect() throws Exception
    {
        server = MongoStandIn.start(0, null, null, null, null);
        connection = DriverManager.getConnection("jdbc:ellefen:mongodb://localhost:" + server.getLocalAddress().getPort());
    }

    @AfterAll
    static void close() throws Exception
    {
        connection.close();
        server.shutdownNow();
    }

    /** The rows of a query, each as its values joined by "|". */
    private static List<String> rows(String sql, Object... params) throws SQLException
    {
        try (PreparedStatement statement = connection.prepareStatement(sql))
        {
            for (int i = 0; i < params.length; i++)
                statement.setObject(i + 1, params[i]);
            return rows(statement.executeQuery());
        }
    }

    private static List<String> rows(ResultSet rs) throws SQLException
    {
        List<String> rows = new ArrayList<>();
        while (rs.next())
        {
            StringBuilder row = new StringBuilder();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                row.append(i > 1 ? "|" : "").append(rs.getString(i));
            rows.add(row.toString());
        }
        rs.close();
        return rows;
    }

    @Test
    void aServerWithALoginIsQueriedAndOneNotListeningAnswersItsCause() throws Exception
    {
        MongoServer secured = MongoStandIn.start(0, "admin", "secret", null, null);
        String url = "jdbc:ellefen:mongodb://localhost:" + secured.getLocalAddress().getPort() + ";databaseName=sales";
        try (Connection c = DriverManager.getConnection(url, "admin", "secret"))
        {
            assertEquals(List.of("3"), rows(c.createStatement().executeQuery("SELECT COUNT(*) FROM books")));
        }
        finally
        {
            secured.shutdownNow();
        }
        // nothing listens on the port now
        SQLException refused = assertThrows(SQLException.class, () -> DriverManager.getConnection(url, "admin", "secret"));
        assertTrue(refused.getMessage().contains("Connection refused"), refused.getMessage());
    }

    @Test
    void tablesWithTheirChildTablesAndColumnsAreListed() throws Exception
    {
        DatabaseMetaData meta = connection.getMetaData();
        List<String> tables = rows(meta.getTables(null, null, "%", null));
        assertTrue(tables.containsAll(List.of("null|sales|customers|TABLE|null|null|null|null|null|null",
                "null|sales|CUSTOMERS_ADDRESS|TABLE|null|null|null|null|null|null",
                "null|sales|CUSTOMERS_ORDERS|TABLE|null|null|null|null|null|null",
                "null|library|books|TABLE|null|null|null|null|null|null")), tables.toString());
        List<String> columns = new ArrayList<>();
        try (ResultSet rs = meta.getColumns(null, "sales", "customers", "%"))
        {
            while (rs.next())
                columns.add(rs.getString("COLUMN_NAME") + ":" + rs.getString("TYPE_NAME"));
        }
        assertTrue(columns.containsAll(List.of("NAME:STRING", "AGE:INTEGER", "SINCE:DATE")), columns.toString());
        assertEquals(List.of("sales|customers|_ID"), rows(meta.getPrimaryKeys(null, "sales", "customers"))
                .stream().map(r -> r.substring(r.indexOf('|') + 1, r.lastIndexOf("|1|"))).toList());
    }

    @Test
    void whereOrderByAndLimit() throws Exception
    {
        assertEquals(List.of("Dana Novak|52", "Chen Li|41", "Ada Fischer|36"),
                rows("SELECT name, age FROM customers WHERE age > 30 ORDER BY age DESC LIMIT 3"));
        assertEquals(List.of("Fatima Haddad|15000", "Chen Li|4500"),
                rows("SELECT name, points FROM customers WHERE active = ? AND points BETWEEN ? AND ? ORDER BY 2 DESC",
                        true, 1000, 20000));
        assertEquals(List.of("Ben Okafor", "Chen Li"), rows("SELECT name FROM customers ORDER BY name LIMIT 2 OFFSET 1"));
        // nulls sort low, as the server sorts them, whether the server (pushed down) or the engine (LIKE) sorts
        List<String> sorted = rows("SELECT name FROM customers ORDER BY referredby DESC, name");
        assertEquals(List.of("Dana Novak", "Fatima Haddad", "Ben Okafor", "Ada Fischer", "Chen Li", "Emil Berg"), sorted);
        assertEquals(sorted, rows("SELECT name FROM customers WHERE name LIKE '%' ORDER BY referredby DESC, name"));
    }

    @Test
    void groupByWithAggregatesAndHaving() throws Exception
    {
        assertEquals(List.of("true|4|9000019811|33"),
                rows("SELECT active, COUNT(*) AS n, SUM(points), MIN(age) FROM customers GROUP BY active HAVING COUNT(*) > 2"));
        // the LIKE keeps the grouping in the engine
        assertEquals(List.of("false|2", "true|2"),
                rows("SELECT active, COUNT(*) FROM customers WHERE name LIKE '%e%' GROUP BY active ORDER BY 1"));
        assertEquals(List.of("0|null"), rows("SELECT COUNT(*), SUM(age) FROM customers WHERE age > 100"));
        // the group keys of the server's rows are under _id
        assertEquals(List.of("36|1", "41|1"), rows("SELECT age, COUNT(*) FROM customers GROUP BY age HAVING age IN (36, 41) ORDER BY 1"));
    }

    @Test
    void distinctExceptAndIntersect() throws Exception
    {
        assertEquals(List.of("false", "true"), rows("SELECT DISTINCT active FROM customers ORDER BY active"));
        assertEquals(List.of("23", "29"), rows("SELECT age FROM customers EXCEPT SELECT age FROM customers WHERE active = true"));
        assertEquals(List.of("33", "36"),
                rows("SELECT age FROM customers WHERE age < 40 INTERSECT SELECT age FROM customers WHERE active = true"));
    }

    @Test
    void likeIsEvaluatedByTheEngine() throws Exception
    {
        assertEquals(List.of("Ada Fischer", "Ben Okafor", "Fatima Haddad"),
                rows("SELECT name FROM customers WHERE name LIKE '%a%' AND age < 50 ORDER BY name"));
        assertEquals(List.of("Chen Li", "Emil Berg"), rows("SELECT name FROM customers WHERE NOT name LIKE '%a%'"));
    }

    @Test
    void aChildTableJoinsItsParentAlongItsForeignKey() throws Exception
    {
        assertEquals(List.of("customers|_ID|CUSTOMERS_ADDRESS|customers_ID"),
                rows(connection.getMetaData().getImportedKeys(null, "sales", "CUSTOMERS_ADDRESS")).stream()
                        .map(r -> String.join("|", Arrays.asList(r.split("\\|")).subList(2, 8)).replace("|null|sales", ""))
                        .toList());
        assertEquals(List.of("Ada Fischer|Bern", "Emil Berg|Bern"),
                rows("SELECT c.name, a.city FROM customers c JOIN CUSTOMERS_ADDRESS a ON a.customers_id = c._id "
                        + "WHERE a.city = 'Bern' ORDER BY c.name"));
    }

    @Test
    void anArrayOfDocumentsIsAChildTableWithARowPerElement() throws Exception
    {
        List<String> orders = rows("SELECT ORDERS_GENERATED_ID, orderno, shipped, total FROM CUSTOMERS_ORDERS");
        assertEquals(8, orders.size(), orders.toString());
        assertTrue(orders.contains("{id:{type:\"OBJECTID\",value:\"5f1a00000000000000000001\"},elements:[1]}|1002|false|12.0"),
                orders.toString());
        assertTrue(orders.stream().noneMatch(r -> r.startsWith("null") || r.contains("|null")), orders.toString());
        // pushed down, the server unwinds the array
        assertEquals(List.of("8|8036"), rows("SELECT COUNT(*), SUM(orderno) FROM CUSTOMERS_ORDERS"));
        assertEquals(List.of("1003", "1006", "1008"), rows("SELECT orderno FROM CUSTOMERS_ORDERS WHERE total > ? ORDER BY 1", 100));
        assertEquals(List.of("1003", "1004"), rows("SELECT orderno FROM CUSTOMERS_ORDERS WHERE orderno IN (1003, 1004) ORDER BY 1"));
        // sent both as a number and as text, keyed by the element's path
        String url = "jdbc:ellefen:mongodb://localhost:" + server.getLocalAddress().getPort() + ";whereclausehandlingmode=3";
        try (Connection c = DriverManager.getConnection(url))
        {
            assertEquals(List.of("1003|250.0"), rows(c.createStatement().executeQuery(
                    "SELECT orderno, total FROM CUSTOMERS_ORDERS WHERE orderno = 1003")));
        }
    }

    /** A stand-in serving only the given documents, as the collection coll of the database db. */
    private static MongoServer serve(Document... documents)
    {
        MongoStandIn backend = new MongoStandIn(null, null);
        backend.resolveDatabase("db").createCollectionOrThrowIfExists("coll", CollectionOptions.withDefaults())
                .insertDocuments(List.of(documents));
        MongoServer other = new MongoServer(backend);
        other.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        return other;
    }

    @Test
    void aSubDocumentOfAnArraysDocumentsIsAChildTableLinkedToTheCollection() throws Exception
    {
        MongoServer other = serve(new Document("_id", 1).append("a",
                List.of(new Document("_b", new Document("c", 1)), new Document("_b", new Document("c", 2)))));
        try (Connection c = DriverManager.getConnection("jdbc:ellefen:mongodb://localhost:" + other.getLocalAddress().getPort()
                + ";databasename=db;leadingunderscorereplacement=U"))
        {
            assertEquals(List.of("COLL_A_UID", "C", "_id"), rows(c.getMetaData().getColumns(null, "db", "COLL_A_UB", "%"))
                    .stream().map(r -> r.split("\\|")[3]).toList());
            assertTrue(rows(c.getMetaData().getImportedKeys(null, "db", "COLL_A_UB")).stream()
                    .anyMatch(r -> r.startsWith("null|db|coll|UID|null|db|COLL_A_UB|_id|")));
        }
        finally
        {
            other.shutdownNow();
        }
    }

    @Test
    void aSchemaMapGetsTheNativeMetadataAndMustBeAbsolute(@TempDir Path dir) throws Exception
    {
        String url = "jdbc:ellefen:mongodb://localhost:" + server.getLocalAddress().getPort() + ";schemamap=";
        DriverManager.getConnection(url + dir.resolve("map")).close();
        String map = Files.readString(dir.resolve("map.MONGODB.native"));
        assertTrue(map.contains("name=\"customers\"") && map.contains("name=\"books\""), map);
        assertEquals(7006, assertThrows(SQLException.class, () -> DriverManager.getConnection(url + "map")).getErrorCode());
        // a bare relative name is written in the working directory
        try
        {
            DriverManager.getConnection(url + "relmap;allowrelativeschemamap=true").close();
            assertTrue(Files.readString(Path.of("relmap.MONGODB.native")).contains("name=\"customers\""));
        }
        finally
        {
            Files.deleteIfExists(Path.of("relmap.MONGODB.native"));
        }
    }

    @Test
    void withoutASchemaMapTheDefaultLocationIsInTheUserHome(@TempDir Path home) throws Exception
    {
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try
        {
            assertEquals(home.resolve("examplesoft/bridge/MongoDB_schema/sales").toString(),
                    ((CloudConnectionImpl) connection).resolveSchemaFile(null, "sales"));
            assertTrue(Files.isDirectory(home.resolve("examplesoft/bridge/MongoDB_schema")));
        }
        finally
        {
            System.setProperty("user.home", userHome);
        }
    }

    @Test
    void badSqlIsAnSqlException()
    {
        assertEquals("42000", assertThrows(SQLException.class, () -> rows("SELEC name FROM customers")).getSQLState());
        assertEquals("42S02", assertThrows(SQLException.class, () -> rows("SELECT * FROM nothing")).getSQLState());
        assertEquals("42S22", assertThrows(SQLException.class, () -> rows("SELECT nothing FROM customers")).getSQLState());
        assertEquals("0A000", assertThrows(SQLException.class, () -> rows("DELETE FROM customers")).getSQLState());
    }
}
