/*
 * Opens a MongoDBSession through MongoDbAdapter, following the order the engine uses: the adapter
 * makes the properties, then the metadata, then an environment, then a statement cast to the
 * session, and finally opens it. meta.load(session) then discovers the databases, collections and
 * normalized child tables. Further tests cover batched find reads, cursor reset, password login
 * including non-ASCII passwords, SSL through a generated trust store, and several small helpers:
 * BSON offset parsing, the field type chosen for _id, row-set rewind, and how privileged-action
 * errors are turned into SQL errors.
 */
package com.ellefen.mongodbcloud.adapter.mongodb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.security.PrivilegedActionException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ellefen.mongodbcloud.adapter.AdapterEnvironment;
import com.ellefen.mongodbcloud.adapter.ResultReader;
import com.ellefen.mongodbcloud.adapter.metadata.MetaDataSource;
import com.ellefen.mongodbcloud.adapter.metadata.MetaLoader;
import com.ellefen.mongodbcloud.adapter.metadata.MetaOptions;
import com.ellefen.mongodbcloud.adapter.metadata.MetaTable;
import com.ellefen.mongodbcloud.adapter.metadata.TableList;
import com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol.BsonDocumentParser;
import com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol.ObjectIdField;
import com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol.StringField;
import com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol.WireMessage;
import com.ellefen.mongodbcloud.adapter.query.Query;
import com.ellefen.mongodbcloud.adapter.schematool.ColumnInfo;
import com.ellefen.mongodbcloud.adapter.schematool.DatabaseInfo;
import com.ellefen.mongodbcloud.adapter.schematool.TableDef;
import com.ellefen.mongodbcloud.sql.AdapterSQLException;

import de.bwaldvogel.mongo.MongoServer;
import stubs.mongodb.MongoStandIn;

/**
 * A session opened through MongoDbAdapter against the stand-in server: login, schema discovery and
 * a find read in batches.
 */
class MongoDBSessionTest {
    /**
     * Started by open. It stays null in tests that never call open, and stop checks for that.
     */
    private MongoServer server;
    /**
     * Set by open and read by table and the tests after meta.load has run.
     */
    private MongoDbMetaData meta;

    @AfterEach
    void stop() {
        if (server != null)
            server.shutdownNow();
    }

    /** Starts the stand-in and opens a session on it as the engine does; extra is appended to the session string. */
    private MongoDBSession open(String user, String password, String keyStore, String extra) throws Exception {
        // The key store password is only passed along when a key store is given. The server's user
        // and password must match the user= and password= parts of extra for a login to succeed.
        server = MongoStandIn.start(0, user, password, keyStore, keyStore == null ? null : "changeit");
        int port = server.getLocalAddress().getPort();
        MongoDbAdapter adapter = new MongoDbAdapter("test");
        // An empty connection string gives DriverProperties with all defaults, and open passes
        // them on to session.open.
        DriverProperties props = (DriverProperties) adapter.getConnection("");
        meta = (MongoDbMetaData) adapter.newMetadataQuery(new MetaDataSource(), props);
        AdapterEnvironment environment = new AdapterEnvironment(Logger.getLogger("test.adapter"), new MetaLoader(meta),
                new MetaOptions(new ArrayList<DatabaseInfo>()));
        // The session string always names localhost, the server's real port and the sales
        // database. extra adds options such as fetch size, login or SSL.
        MongoDBSession session = (MongoDBSession) adapter.newStatement(environment,
                adapter.getSession("servername=localhost;portnumber=" + port + ";databasename=sales" + extra), new MetaDataSource());
        session.open(props);
        return session;
    }

    private MetaTable table(String database, String name) {
        return meta.getTable(database).findTable(name);
    }

    private static List<String> names(TableList pkg) {
        List<String> names = new ArrayList<String>();
        for (int t = 0; t < pkg.getTableCount(); t++)
            names.add(pkg.getTable(t).getName());
        // Sorting in natural order makes the comparison independent of the order in which the
        // tables were discovered.
        names.sort(null);
        return names;
    }

    @Test
    void anOpenServerIsDiscoveredWithItsDatabasesCollectionsAndChildTables() throws Exception {
        MongoDBSession session = open(null, null, null, "");
        assertFalse(session.getAuthEnabledFlag());
        meta.load(session);
        assertEquals("3.0.0", meta.getCatalog());
        assertEquals(List.of("customers", "products", "regions"), names(meta.getTable("sales")));
        assertEquals(List.of("books"), names(meta.getTable("library")));
        MetaTable customers = table("sales", "customers");
        for (String column : new String[] { "_id", "name", "age", "points", "address", "address.city", "tags", "orders" })
            assertTrue(customers.findColumn(column) != null, column);
        // points is typed BIGINT by schema discovery.
        assertEquals("BIGINT", customers.findColumn("points").getTypeName());

        // normalized: each array and sub-document becomes a child table of its collection
        TreeSet<String> children = new TreeSet<String>();
        List<String> orderColumns = new ArrayList<String>();
        for (DatabaseInfo database : session.getNormalizedDatabases())
            for (TableDef table : database.getTables())
                if (!table.isRoot()) {
                    // Each entry reads "database.ALIAS:normal base". An array's base ends in ".#",
                    // while a sub-document's base is simply its field name.
                    children.add(database.getName() + "." + table.getAlias() + ":" + table.getNormalBase());
                    if (table.getAlias().equals("CUSTOMERS_ORDERS"))
                        for (ColumnInfo column : table.getColumns())
                            orderColumns.add(column.getAlias() + " " + column.getTypeName());
                }
        assertTrue(children.containsAll(Arrays.asList("sales.CUSTOMERS_ORDERS:orders.#", "sales.CUSTOMERS_TAGS:tags.#",
                "sales.CUSTOMERS_ADDRESS:address", "library.BOOKS_LOANS:loans.#")), children.toString());
        // the fields of the array's documents, typed from the values of every element
        assertTrue(orderColumns.containsAll(List.of("ORDERNO INTEGER", "SHIPPED BOOLEAN", "TOTAL DOUBLE")), orderColumns.toString());
        session.close();
    }

    @Test
    void aFindReadsMoreRowsThanOneBatchAndAnUnfinishedCursorIsClosed() throws Exception {
        // A fetch size of 2 spreads the six customers over several batches, so the reader has to
        // ask the server for more than once.
        MongoDBSession session = open(null, null, null, ";nativefetchsize=2");
        meta.load(session);
        MetaTable customers = table("sales", "customers");
        // Every column of the table is selected, and each one is added to query.columns. name
        // gives the position of the name column among them.
        boolean[] all = new boolean[customers.getColumnCount()];
        Arrays.fill(all, true);
        Query query = new Query(customers, null, 1, all);
        for (int c = 0; c < customers.getColumnCount(); c++)
            query.columns.add(customers.getColumn(c));
        int name = query.columns.indexOf(customers.findColumn("name"));

        ResultReader partial = session.executeQuery(query, 0, false);
        assertTrue(partial.next());
        // Stopping after one row leaves a server cursor open. The second query below succeeds on
        // the same session after this reset.
        partial.reset(); // kills the server cursor; the socket stays usable

        ResultReader reader = session.executeQuery(query, 0, false);
        List<Object> rows = new ArrayList<Object>();
        // Reads all six names across the batches of two.
        while (reader.next())
            rows.add(reader.getColumnValue(name));
        assertEquals(List.of("Ada Fischer", "Ben Okafor", "Chen Li", "Dana Novak", "Emil Berg", "Fatima Haddad"), rows);
        session.close();
    }

    @Test
    void aServerThatWantsALoginTakesTheRightPasswordAndRefusesAWrongOne() throws Exception {
        MongoDBSession session = open("admin", "secret", null, ";user=admin;password=secret");
        assertTrue(session.getAuthEnabledFlag());
        meta.load(session);
        assertEquals(List.of("customers", "products", "regions"), names(meta.getTable("sales")));
        session.close();
        // Each open starts a new server, so the one that is running is shut down first.
        server.shutdownNow();

        AdapterSQLException e = assertThrows(AdapterSQLException.class,
                () -> open("admin", "secret", null, ";user=admin;password=wrong"));
        // A wrong password gives SQLState 08000, and the message begins with the failed database's
        // name prefix.
        assertEquals("08000", e.getSqlState());
        assertTrue(e.getMessage().startsWith("Authentication FAILED for database name: "), e.getMessage());
        server.shutdownNow();

        // beyond ASCII the password is digested as UTF-8, as the server does, whatever the platform charset
        open("admin", "s\u00e9cr\u00e8t", null, ";user=admin;password=s\u00e9cr\u00e8t").close();
    }

    @Test
    void anSslSessionTrustsTheServerCertificateFromItsTrustStore(@TempDir Path dir) throws Exception {
        String store = dir.resolve("server.p12").toString();
        // Generates an RSA key pair with a self-signed certificate for localhost, valid for 2
        // days, in a PKCS12 store with the password "changeit".
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store, "-storepass", "changeit", "-alias", "server")
                .redirectErrorStream(true).start();
        // The output is drained before waitFor, so that keytool cannot block on a full pipe. An
        // exit code of 0 means the store was written.
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());

        // The same file serves as the server's key store and the client's trust store, so the
        // session trusts the self-signed certificate.
        MongoDBSession session = open(null, null, store,
                ";encryptionmethod=SSL;truststore=" + store + ";truststorepassword=changeit");
        meta.load(session);
        assertEquals(List.of("customers", "products", "regions"), names(meta.getTable("sales")));
        session.close();
    }

    @Test
    void anElementAfterCodeWithScopeIsFound() throws Exception {
        // {c: code with scope ("x", {}), n: 7}; the code's length prefix counts its own four bytes
        byte[] doc = { 30, 0, 0, 0, 15, 'c', 0, 15, 0, 0, 0, 2, 0, 0, 0, 'x', 0, 5, 0, 0, 0, 0, 16, 'n', 0, 7, 0, 0, 0, 0 };
        BsonDocumentParser parser = new BsonDocumentParser();
        parser.setBuffer(doc, new int[] { 0, 0, doc.length });
        // parseOffsets returns offsets into the buffer. Element [1] indexes the byte that holds
        // the value of "n", which must be 7, so the code-with-scope element before it was skipped
        // by its full length.
        assertEquals(7, doc[parser.parseOffsets(new byte[] { 'n' })[1]]);
    }

    @Test
    void anIdThatIsNotAnObjectIdIsSentAsAString() {
        // A 24-character hex _id becomes an ObjectIdField. A value of the same length that is not
        // valid hex is sent as a StringField.
        assertInstanceOf(ObjectIdField.class, WireMessage.createField(null, "_id", Types.VARCHAR, "5f1a00000000000000000001"));
        assertInstanceOf(StringField.class, WireMessage.createField(null, "_id", Types.VARCHAR, "zz1a00000000000000000001"));
    }

    @Test
    void aCommandsRowSetIsReadAgainAfterARewind() {
        MongoDBRowSet rows = new MongoDBRowSet(new String[] { "STATUS" });
        rows.addRow(new String[] { "ok" });
        assertTrue(rows.next());
        assertFalse(rows.next());
        // After rewind, next finds the same single row again, even though the read before it
        // reached the end.
        rows.rewind();
        assertTrue(rows.next());
        assertEquals("ok", rows.getObject(0));
    }

    @Test
    void aFailedPrivilegedActionGivesItsCauseMessage() {
        AdapterSQLException e = new MongoDbErrors(Logger.getLogger("test.adapter"))
                .fromPrivilegedException(new PrivilegedActionException(new IOException("no access")));
        // The cause inside the PrivilegedActionException supplies the message of the
        // AdapterSQLException.
        assertEquals("no access", e.getMessage());
    }
}
