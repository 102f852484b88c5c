package stubs.mongodb;

// Stands in for a MongoDB server speaking the legacy wire protocol (OP_QUERY, OP_GET_MORE,
// OP_KILL_CURSORS, OP_INSERT, OP_UPDATE, OP_DELETE -> OP_REPLY) for the part 002 driver:
// mongo-java-server's memory backend, loaded from mongodb-seed.json, plus what the driver relies on:
// aggregate rows behind a cursor, OP_GET_MORE with 0 as "the rest", command errors as ok:0 replies,
// SCRAM-SHA-1 login when started with a user, TLS when started with a key store.

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.CollectionOptions;
import de.bwaldvogel.mongo.backend.InMemoryCursor;
import de.bwaldvogel.mongo.backend.QueryResult;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;
import de.bwaldvogel.mongo.exception.MongoServerException;
import de.bwaldvogel.mongo.wire.message.MongoDelete;
import de.bwaldvogel.mongo.wire.message.MongoInsert;
import de.bwaldvogel.mongo.wire.message.MongoQuery;
import de.bwaldvogel.mongo.wire.message.MongoUpdate;
import io.netty.channel.Channel;

public class MongoStandIn extends MemoryBackend {

    private static final Set<String> OPEN_COMMANDS = Set.of("ismaster", "buildinfo");
    private static final int ITERATIONS = 10000;

    private final String user;
    private final String password;
    private final Set<Channel> authenticated = ConcurrentHashMap.newKeySet();
    // per channel: client user, client-first-message-bare, server-first-message, combined nonce
    private final Map<Channel, String[]> conversations = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public MongoStandIn(String user, String password) {
        this.user = user;
        this.password = password;
    }

    /** Usage: port [user password [keyStore keyStorePassword]]; an empty user means no login. */
    public static void main(String[] args) throws Exception {
        String user = arg(args, 1);
        String keyStore = arg(args, 3);
        MongoServer server = start(Integer.parseInt(args[0]), user, arg(args, 2), keyStore, arg(args, 4));
        System.out.println("MongoDB stand-in listening on " + server.getLocalAddress()
                + (user != null ? ", user " + user : "") + (keyStore != null ? ", TLS" : ""));
    }

    private static String arg(String[] args, int i) {
        return args.length > i && !args[i].isEmpty() ? args[i] : null;
    }

    /** Starts a seeded server on the loopback address; port 0 takes a free port (see getLocalAddress). */
    public static MongoServer start(int port, String user, String password, String keyStore, String keyStorePassword)
            throws Exception {
        MongoStandIn backend = new MongoStandIn(user, password);
        backend.seed();
        MongoServer server = new MongoServer(backend);
        if (keyStore != null) {
            char[] pass = keyStorePassword.toCharArray();
            KeyStore store = KeyStore.getInstance(new File(keyStore), pass);
            String alias = store.aliases().nextElement();
            Certificate[] chain = store.getCertificateChain(alias);
            server.enableSsl((PrivateKey) store.getKey(alias, pass), keyStorePassword,
                    Arrays.copyOf(chain, chain.length, X509Certificate[].class));
        }
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        return server;
    }

    @SuppressWarnings("unchecked")
    private void seed() throws Exception {
        try (InputStream in = MongoStandIn.class.getResourceAsStream("/mongodb-seed.json")) {
            Document databases = (Document) SeedReader.read(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (Map.Entry<String, Object> db : databases.entrySet()) {
                if (!(db.getValue() instanceof Document)) {
                    continue; // the file's "_comment"
                }
                for (Map.Entry<String, Object> coll : ((Document) db.getValue()).entrySet()) {
                    resolveDatabase(db.getKey())
                            .createCollectionOrThrowIfExists(coll.getKey(), CollectionOptions.withDefaults())
                            .insertDocuments((List<Document>) coll.getValue());
                }
            }
        }
    }

    private boolean authorized(Channel channel) {
        return user == null || authenticated.contains(channel);
    }

    @Override
    public CompletionStage<Document> handleCommandAsync(Channel channel, String database, String command, Document query) {
        String name = command.toLowerCase(Locale.ROOT);
        if (name.equals("saslstart") || name.equals("saslcontinue")) {
            return CompletableFuture.completedFuture(sasl(channel, name.equals("saslstart"), query));
        }
        if (!authorized(channel) && !OPEN_COMMANDS.contains(name)) {
            return CompletableFuture.completedFuture(
                    error(13, "not authorized on " + database + " to execute command " + query));
        }
        CompletionStage<Document> result;
        try {
            // the library answers admin commands itself and has no listCollections there
            result = database.equals("admin") && name.equals("listcollections")
                    ? resolveDatabase(database).handleCommandAsync(channel, command, query, oplog)
                    : super.handleCommandAsync(channel, database, command, query);
        } catch (RuntimeException e) {
            result = CompletableFuture.failedFuture(e);
        }
        // a real server answers a failed command with ok:0, errmsg and code, not with a query failure
        return result.handle((reply, e) -> e != null ? error(e) : name.equals("aggregate") ? parkRows(reply, query) : reply);
    }

    /** aggregate with cursor.batchSize 0: the rows wait behind a cursor, the first batch is empty. */
    @SuppressWarnings("unchecked")
    private Document parkRows(Document reply, Document query) {
        Object options = query.get("cursor");
        Object batchSize = options instanceof Document ? ((Document) options).get("batchSize") : null;
        Object cursor = reply.get("cursor");
        if (!(batchSize instanceof Number) || ((Number) batchSize).intValue() != 0 || !(cursor instanceof Document)) {
            return reply;
        }
        Document c = (Document) cursor;
        List<Document> rows = (List<Document>) c.get("firstBatch");
        if (rows.isEmpty()) {
            return reply; // nothing to park: id 0 at once, where a server would end it at the first getMore
        }
        long id = getCursorRegistry().generateCursorId();
        getCursorRegistry().add(new InMemoryCursor(id, new ArrayList<>(rows)));
        c.put("id", id);
        c.put("firstBatch", new ArrayList<Document>());
        return reply;
    }

    @Override
    public QueryResult handleGetMore(long cursorId, int numberToReturn) {
        return super.handleGetMore(cursorId, numberToReturn == 0 ? Integer.MAX_VALUE : numberToReturn);
    }

    @Override
    public CompletionStage<QueryResult> handleQueryAsync(MongoQuery query) {
        if (!authorized(query.getChannel())) {
            return CompletableFuture.failedFuture(new MongoServerError(13, "Unauthorized",
                    "not authorized for query on " + query.getFullCollectionName()));
        }
        return super.handleQueryAsync(query);
    }

    // Writes of a channel that has not logged in are dropped; its getlasterror is refused as well.
    @Override
    public CompletionStage<Void> handleInsertAsync(MongoInsert insert) {
        return authorized(insert.getChannel()) ? super.handleInsertAsync(insert) : CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletionStage<Void> handleUpdateAsync(MongoUpdate update) {
        return authorized(update.getChannel()) ? super.handleUpdateAsync(update) : CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletionStage<Void> handleDeleteAsync(MongoDelete delete) {
        return authorized(delete.getChannel()) ? super.handleDeleteAsync(delete) : CompletableFuture.completedFuture(null);
    }

    @Override
    public void handleClose(Channel channel) {
        authenticated.remove(channel);
        conversations.remove(channel);
        super.handleClose(channel);
    }

    private static Document error(Throwable e) {
        Throwable t = e instanceof CompletionException && e.getCause() != null ? e.getCause() : e;
        String message = t instanceof MongoServerException
                ? ((MongoServerException) t).getMessageWithoutErrorCode() : String.valueOf(t.getMessage());
        return error(t instanceof MongoServerError ? ((MongoServerError) t).getCode() : 1, message);
    }

    private static Document error(int code, String message) {
        return new Document("ok", 0.0).append("errmsg", message).append("code", code);
    }

    private static String md5Hex(String text) throws Exception {
        return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * SCRAM-SHA-1 (RFC 5802) server side, with MongoDB's password digest: the salted password is
     * derived from hex(MD5(user + ":mongo:" + password)).
     */
    private Document sasl(Channel channel, boolean start, Document query) {
        Object p = query.get("payload");
        String payload = p instanceof BinData ? new String(((BinData) p).getData(), StandardCharsets.UTF_8) : String.valueOf(p);
        try {
            if (start) {
                if (user == null || !"SCRAM-SHA-1".equals(query.get("mechanism"))) {
                    return error(18, "Authentication failed.");
                }
                String bare = payload.substring(payload.indexOf(',', payload.indexOf(',') + 1) + 1);
                Map<Character, String> a = attributes(bare);
                String clientUser = a.get('n').replace("=2C", ",").replace("=3D", "=");
                if (!user.equals(clientUser)) {
                    return error(18, "Authentication failed.");
                }
                byte[] salt = new byte[16];
                byte[] nonce = new byte[18];
                random.nextBytes(salt);
                random.nextBytes(nonce);
                String r = a.get('r') + Base64.getEncoder().encodeToString(nonce);
                String first = "r=" + r + ",s=" + Base64.getEncoder().encodeToString(salt) + ",i=" + ITERATIONS;
                conversations.put(channel, new String[] {clientUser, bare, first, r});
                return saslReply(false, first);
            }
            String[] c = conversations.remove(channel);
            if (c == null) {
                // the empty step that closes a finished conversation
                return payload.isEmpty() && authenticated.contains(channel) ? saslReply(true, "")
                        : error(17, "No SASL session state found");
            }
            Map<Character, String> a = attributes(payload);
            String withoutProof = payload.substring(0, payload.lastIndexOf(",p="));
            byte[] salt = Base64.getDecoder().decode(attributes(c[2]).get('s'));
            byte[] salted = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(
                    new PBEKeySpec(md5Hex(user + ":mongo:" + password).toCharArray(), salt, ITERATIONS, 160))
                    .getEncoded();
            byte[] storedKey = MessageDigest.getInstance("SHA-1").digest(hmac(salted, "Client Key"));
            String authMessage = c[1] + "," + c[2] + "," + withoutProof;
            byte[] clientKey = Base64.getDecoder().decode(a.get('p'));
            byte[] signature = hmac(storedKey, authMessage);
            for (int i = 0; i < clientKey.length && i < signature.length; i++) {
                clientKey[i] ^= signature[i];
            }
            if (!c[3].equals(a.get('r')) || !MessageDigest.isEqual(MessageDigest.getInstance("SHA-1").digest(clientKey), storedKey)) {
                return error(18, "Authentication failed.");
            }
            authenticated.add(channel);
            return saslReply(false, "v=" + Base64.getEncoder().encodeToString(hmac(hmac(salted, "Server Key"), authMessage)));
        } catch (Exception e) {
            conversations.remove(channel);
            return error(18, "Authentication failed.");
        }
    }

    private static Document saslReply(boolean done, String payload) {
        return new Document("conversationId", 1).append("done", done)
                .append("payload", new BinData(payload.getBytes(StandardCharsets.UTF_8))).append("ok", 1.0);
    }

    private static Map<Character, String> attributes(String message) {
        Map<Character, String> map = new HashMap<>();
        for (String part : message.split(",")) {
            if (part.length() > 1 && part.charAt(1) == '=') {
                map.put(part.charAt(0), part.substring(2));
            }
        }
        return map;
    }

    private static byte[] hmac(byte[] key, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
