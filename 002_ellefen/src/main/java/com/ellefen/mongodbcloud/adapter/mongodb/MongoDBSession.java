/*
 * Connects to a MongoDB server over its wire protocol, applies the configured read preference,
 * keeps track of which databases the user can reach, and turns query expressions into BSON
 * elements that are stored on each query. open() opens the socket unless checkAuthentication()
 * already did, probes the server through ServerInfo, may switch to another replica-set member, and
 * only then binds the authenticator to the current connection and authenticates the configured
 * databases. The execute*Query, setSortOrder and setRange methods share one lazily created
 * expression generator. Each stores its result in the MongoDBQueryBounds held as the query's
 * adapter data, which executeQuery later reads through a MongoDBReader on the same socket.
 */
package com.ellefen.mongodbcloud.adapter.mongodb;

import com.ellefen.mongodbcloud.sql.ColumnReference;
import com.ellefen.mongodbcloud.sql.DriverException;
import com.ellefen.mongodbcloud.sql.NamedExpression;
import com.ellefen.mongodbcloud.sql.OrderByItem;
import com.ellefen.mongodbcloud.sql.SqlConstants;
import com.ellefen.mongodbcloud.sql.SqlExpression;
import com.ellefen.mongodbcloud.sql.lib.FileStore;
import com.ellefen.mongodbcloud.sql.lib.LogFormatter;
import com.ellefen.mongodbcloud.sql.lib.OrderByList;
import com.ellefen.mongodbcloud.sql.lib.TextBuffer;
import com.ellefen.mongodbcloud.adapter.AdapterContext;
import com.ellefen.mongodbcloud.adapter.AdapterEnvironment;
import com.ellefen.mongodbcloud.adapter.AdapterStatement;
import com.ellefen.mongodbcloud.adapter.Command;
import com.ellefen.mongodbcloud.adapter.CommandRowSet;
import com.ellefen.mongodbcloud.adapter.metadata.NameMapper;
import com.ellefen.mongodbcloud.adapter.ObjectDefinition;
import com.ellefen.mongodbcloud.adapter.OptionSource;
import com.ellefen.mongodbcloud.adapter.ResultReader;
import com.ellefen.mongodbcloud.adapter.SessionProperties;
import com.ellefen.mongodbcloud.adapter.ValueConverter;
import com.ellefen.mongodbcloud.adapter.query.Query;
import com.ellefen.mongodbcloud.adapter.query.QueryExpression;
import com.ellefen.mongodbcloud.adapter.metadata.ColumnMetadata;
import com.ellefen.mongodbcloud.adapter.metadata.MetaCommand;
import com.ellefen.mongodbcloud.adapter.metadata.MetaDataBase;
import com.ellefen.mongodbcloud.adapter.metadata.MetaDataSource;
import com.ellefen.mongodbcloud.adapter.metadata.MetaFlags;
import com.ellefen.mongodbcloud.adapter.metadata.MetaLoader;
import com.ellefen.mongodbcloud.adapter.metadata.MetaOptions;
import com.ellefen.mongodbcloud.adapter.metadata.MetaParam;
import com.ellefen.mongodbcloud.adapter.metadata.TableMetadata;
import com.ellefen.mongodbcloud.adapter.mongodb.network.ConnectionContext;
import com.ellefen.mongodbcloud.adapter.mongodb.network.SocketConnection;
import com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol.BsonDouble;
import com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol.BsonElement;
import com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol.BsonObject;
import com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol.StringField;
import com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol.WireAuthenticator;
import com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol.MongoDBReader;
import com.ellefen.mongodbcloud.adapter.schematool.CatalogInfo;
import com.ellefen.mongodbcloud.adapter.schematool.ColumnInfo;
import com.ellefen.mongodbcloud.adapter.schematool.DatabaseInfo;
import com.ellefen.mongodbcloud.adapter.schematool.SchemaTool;
import com.ellefen.mongodbcloud.adapter.schematool.TableDef;
import com.ellefen.mongodbutil.CharsetConverter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JProgressBar;

/**
 * A single server session: it holds the live connection, the per-database access records,
 * grow-only scratch buffers and the options copied in open(), and it serves the schema tool as
 * well as query execution.
 */
public class MongoDBSession extends AdapterContext implements ConnectionContext,
		SchemaTool {

	private static String revision = "$Revision: #20 $";

	// Native MongoDB Wire-protocol connection

	private MongoDbAdapter mongoFactory;
	/**
	 * The same object is returned by getOptionSource() and getSettings(), and handleConnectFailure
	 * briefly changes its encryption method.
	 */
	private ConnectionSettings options;
	private MongoDbErrors errors;
	/**
	 * The protocol handler for the current socket; applyReadPreference and handleConnectFailure
	 * may replace it, so other code must read this field rather than keep a copy.
	 */
	private MongoDBReader wireConnection;
	/**
	 * Bound to the socket that is current at the end of open(), after any read-preference switch.
	 */
	private WireAuthenticator authenticator;

	// Buffers

	static final byte emptyBytes[] = new byte[0];
	/**
	 * Wraps the superclass logger, so it can only be built after the super constructor has run.
	 */
	public final LogFormatter logFormatter;
	/**
	 * Scratch buffers that only grow and are shared by every caller; see getCharBuffer and
	 * getByteBuffer.
	 */
	private char[] charBuffer;
	private byte[] byteBuffer;
	StringBuilder builder;
	TextBuffer textBuffer;

	// Connection properties

	int sampleSize;
	double defaultVarcharMultiplier;
	boolean suffixMultiplier;
	int minVarcharSize;
	int maxVarcharSize;
	/**
	 * Fixed cap returned by getMaxBytes(), independent of the varchar size options.
	 */
	static final int MAX_BYTES = 4000;
	String leadingUnderscoreReplacement;
	boolean useNative;
	String normalizeMode;
	String sampleSet;
	/**
	 * Created fresh by each open() call; it tells which role the connected server has (primary,
	 * secondary, shard router) and gives the largest document size that pushdown elements are
	 * checked against.
	 */
	ServerInfo replicaSet;
	/**
	 * Created on first use and shared by all the pushdown methods; each of them sets its own mode
	 * before generating.
	 */
	MongoDbExpressionGenerator queryBuilder;
	/**
	 * Set only when the server is a shard router and a read preference other than none is
	 * configured.
	 */
	public BsonObject readPreferenceCommand;
	public BsonObject sessionCommand;

	// Security

	Boolean authEnabled = null;
	/**
	 * Set by openWithAuth and checkAuthentication; while it is false, handleConnectFailure never
	 * attempts the SSL retry.
	 */
	boolean authPending = false;
	boolean authAllowFailure = false;

	// Statistics

	QueryStatistics statistics;
	/**
	 * Switched by the ENABLE_STATS command; executeQuery passes the statistics object to the
	 * reader only while this is true.
	 */
	boolean statsEnabled;

	// Security

	private HashMap<String, Boolean[]> dbAccessMap;
	private static final int MODE_NONE = 0;
	private static final int MODE_READ = 1;
	private static final int MODE_WRITE = 2;
	/**
	 * Created on first use by getSecureRandom().
	 */
	protected SecureRandom secureRandom;

	String separator;
	/**
	 * Catalog built once by getCatalogInfo() and reused afterwards.
	 */
	CatalogInfo schemaTool;
	public long sizeLimit;
	public int maxRowsOption;
	public int queryTimeoutSeconds;
	public int fetchLimit;
	public int pageSize;
	int skipCount;
	int limitCount;
	int sortCount;

	/**
	 * True once openConnection has run and false after close(); open() and checkAuthentication()
	 * use it to avoid opening a second socket.
	 */
	boolean connected;

	// Constants

	private static final String GET_STATS_COMMAND = "GET_STATS";
	private static final String ENABLE_STATS_COMMAND = "ENABLE_STATS";

	/**
	 * A single shared empty array, so getFunctions() allocates nothing.
	 */
	private static final MetaCommand[] noFunctions = new MetaCommand[0];

	/**
	 * Both buffers start out empty and are enlarged on demand. The separator defaults to "_" and
	 * native mode is on until open() copies the driver properties.
	 */
	public MongoDBSession(MongoDbAdapter mongoFactory,
			AdapterEnvironment environment, ConnectionSettings options,
			MetaDataSource metaSource) {

		super(environment, metaSource);

		// Create session objects...

		charBuffer = SqlConstants.EMPTY_CHARS;
		byteBuffer = MongoDBSession.emptyBytes;
		builder = new StringBuilder(2048);

		this.mongoFactory = mongoFactory;
		this.options = options;
		this.errors = mongoFactory.getErrors();
		this.separator = "_";
		this.useNative = true;
		this.statistics = new QueryStatistics();
		this.logFormatter = new LogFormatter(super.logger);

		super.enabled = true;
	}

	/**
	 * Each call opens a new socket. The caller must store the returned reader, because this method
	 * only sets the connected flag and does not assign wireConnection.
	 */
	public MongoDBReader openConnection(String host, int port)
			throws DriverException {

		SocketConnection connection = new SocketConnection(this, host, port, 0);
		connected = true;

		return new MongoDBReader(this, connection);
	}
	
	/**
	 * Expects "host:port". For example, "db1:27017" gives host "db1" and port 27017. A missing
	 * port or a non-numeric one throws a runtime exception, which the catch (Exception) blocks in
	 * applyReadPreference treat as a failed candidate.
	 */
	public MongoDBReader openConnectionFromAddress(String address)
			throws DriverException {

		// address has the form host:port

		String[] parts = address.split(":");
		
		return openConnection(parts[0], Integer.parseInt(parts[1]));
	}

	/**
	 * The order matters: connect, probe the server, apply the read preference, read the version,
	 * create the authenticator, then authenticate. Each later step works on whatever connection
	 * the earlier steps left in wireConnection.
	 */
	@Override
	public void open(SessionProperties props) throws DriverException {

		// The properties must be DriverProperties; any other SessionProperties type fails this
		// cast.
		DriverProperties driverProps = (DriverProperties) props;

		// Log session options...

		if (super.logger.isLoggable(Level.FINE)) {
			logFormatter.clear();
			logFormatter.add("sessionOptions", options.describe());
			super.logger.logp(Level.FINE, super.logger.getName(),
					"MongoDBSession.open", logFormatter.toString());
		}

		// Remember properties

		sampleSize = driverProps.getSampleSize();
		useNative = driverProps.isNativeMode();
		defaultVarcharMultiplier = driverProps.getDefaultVarcharMultiplier();
		suffixMultiplier = driverProps.isSuffixMultiplier();
		minVarcharSize = driverProps.getMinVarcharSize();
		maxVarcharSize = driverProps.getMaxVarcharSize();
		leadingUnderscoreReplacement = driverProps.getLeadingUnderscoreReplacement();
		normalizeMode = driverProps.getSchemaFormat();
		sampleSet = driverProps.getSampleSet();

		// Open new socket connection (unless already open)...

		if (!connected)
			this.wireConnection = openConnection(getSettings().getServerName(), getSettings()
					.getPort());

		replicaSet = new ServerInfo();
		
		try {
			
			// The server is probed once. If that fails, handleConnectFailure either rethrows or
			// reconnects over SSL, and the probe is repeated once on the new connection; a second
			// failure propagates.
			replicaSet.applyTo(wireConnection);
			
		} catch (DriverException e) {
			
			handleConnectFailure(e);
			replicaSet.applyTo(wireConnection);
		}

		// This may close the socket and open another one, so it must run before readServerVersion
		// and before the authenticator is created.
		applyReadPreference();

		replicaSet.readServerVersion(wireConnection);

		// finally, setup authentication handler...

		authenticator = WireAuthenticator.create(this,
				wireConnection.connection);

		// Authentication runs against the connection chosen by the read preference.
		setupNativeDatabaseAccess(super.environment.getMetaOptions(), super.metaLoader);

		// Set metadata version....

		if (super.metaLoader != null)
			((MongoDbMetaData) super.metaLoader.getMetaData())
					.setCatalog(replicaSet.getServerVersion());
	}
	
	/**
	 * Rethrows unless authentication is pending and the failed connection was not already using
	 * SSL. Otherwise it retries once over SSL, restoring the encryption setting right after the
	 * open, and reloads the admin session info on the new socket.
	 */
	private final void handleConnectFailure(DriverException e) throws DriverException {

		if (!authPending || wireConnection.connection.useSsl)
			throw e;

		ConnectionSettings settings = this.options;

		// Try using SSL instead...

		String savedMethod = settings.getEncryptionMethod();
		settings.setEncryptionMethod("ssl");

		wireConnection = openConnection(settings.getServerName(), settings.getPort());
		settings.setEncryptionMethod(savedMethod);

		wireConnection.loadSessionInfo("admin");
	}

	/**
	 * Decides whether to keep, replace or annotate the connection opened by open(). Values other
	 * than none, primary, primaryPreferred, secondary and secondaryPreferred change nothing. When
	 * replicaSet.isShardRouter() is true, no socket is switched; the preference is sent to the
	 * server instead.
	 */
	private final void applyReadPreference() throws DriverException {

		String preference = getSettings().getReadPreference();

		// Read preference doesn't matter...

		if (preference.equalsIgnoreCase("none"))
			return;

		// Pass the read preference to the server as a $readPreference document

		if (replicaSet.isShardRouter()) {
			
			readPreferenceCommand = new BsonObject("$readPreference");
			readPreferenceCommand.addElement(new StringField("mode", preference));
			return;
		}
		
		// Standard read preferences...

		if (replicaSet.getReplicaSetName() == null) {

			if (preference.equalsIgnoreCase("secondary"))
				throw errors.readPreferenceError();
	
			return;
		}

		// Connect to best available replica set entry, according to preference

		if (preference.equalsIgnoreCase("primary")) {

			if (replicaSet.isMaster())
				return;

			// Switch connection from secondary to primary

			if (replicaSet.isSecondary()) {
				wireConnection.connection.close();
				wireConnection = openConnectionFromAddress(replicaSet.getPrimary());
			}

		} else if (preference.equalsIgnoreCase("primaryPreferred")) {

			if (replicaSet.isMaster())
				return;

			// Switch from secondary to primary, but only if it can be done
			// without failure

			if (replicaSet.isSecondary()) {
				try {
					MongoDBReader candidate = openConnectionFromAddress(replicaSet.getPrimary());
					wireConnection.connection.close();
					wireConnection = candidate;
				} catch (Exception e) {
					// if connection can't be made, keep the current one
				}
			}

		} else if (preference.equalsIgnoreCase("secondary")) {

			if (replicaSet.isSecondary())
				return;

			// Switch from primary to secondary, discarding current connection.

			if (replicaSet.isMaster()) {
				wireConnection.connection.close();
				String host = replicaSet.takeRandomHost();
				while (host != null) {
					try {
						wireConnection = openConnectionFromAddress(host);
						return;
					} catch (Exception e) {
						host = replicaSet.takeRandomHost();
					}
				}
				throw errors.readPreferenceError();
			}

		} else if (preference.equalsIgnoreCase("secondaryPreferred")) {

			if (replicaSet.isSecondary())
				return;

			// Switch from primary to secondary, if (and only if) that switch
			// doesn't fail...

			if (replicaSet.isMaster()) {
				String host = replicaSet.takeRandomHost();
				while (host != null) {
					try {
						MongoDBReader candidate = openConnectionFromAddress(host);
						wireConnection.connection.close();
						wireConnection = candidate;
						return;
					} catch (Exception e) {
						host = replicaSet.takeRandomHost();
					}
				}
			}
		}
	}

	/**
	 * The pending flags are set before open() so that a failed probe can fall back to SSL. After
	 * open(), the login database is authenticated with errors raised, once authentication is known
	 * to be on.
	 */
	public void openWithAuth(SessionProperties props, boolean allowFailure)
			throws DriverException {

		authPending = true;
		authAllowFailure = allowFailure;
		open(props);

		// Authenticate now, if already set...

		if (authEnabled)
			authenticateDatabase(getSettings().getDatabaseName(), true);
	}

	/**
	 * Authenticates in a fixed order: admin first, then each database listed in the config
	 * options, then native-metadata packages not yet present in dbAccessMap, and finally the login
	 * database if none of those matched it. Only the login database is authenticated with
	 * errorIfNotAuthorized set to true.
	 */
	public void setupNativeDatabaseAccess(MetaOptions metaOptions,
			MetaLoader metaLoader) throws DriverException {

		wireConnection.loadSessionInfo("admin");
		// The login database is compared case-insensitively. When a metadata name matches, the
		// settings take that spelling; for example, login "sales" and config "Sales" leave "Sales"
		// as the database name.
		String loginDb = getSettings().getDatabaseName().toUpperCase();
		int found = 0;

		if (authEnabled) {

			if (super.logger.isLoggable(Level.FINER))
				super.logger.logp(Level.FINER, super.logger.getName(),
						"MongoDBSession.setupNativeDatabaseAccess",
						"AUTH: Authentication Enabled.");

			// An empty password together with the user id "USER" is treated as missing credentials
			// and reported with error code 18.
			if (getSettings().getPassword().equals("")
					&& getSettings().getUserId().equals("USER"))
				throw errors
						.fromBsonError(
								"Authentication is required for this server. Please provide a password and try again.",
								18);

			// With authentication on, an empty login database is rejected before any credentials
			// are sent.
			if (0 == loginDb.length())
				throw errors
						.connectionError("Authentication is enabled on this server.  A value for the Database connection option must be specified.");

			// authenticate to "admin" database first...

			authenticateDatabase("admin", false);

			if (null != metaOptions) {

				// then any databases found in config file...

				if (super.logger.isLoggable(Level.FINER))
					super.logger.logp(Level.FINER, super.logger.getName(),
							"MongoDBSession.setupNativeDatabaseAccess",
							"AUTH: authenticating to databases found in .config file");

				ArrayList list = metaOptions.getSchemas();

				if (list != null) {

					for (int idx = 0; idx < list.size(); idx++) {

						String dbName = ((DatabaseInfo) list.get(idx)).getName();

						boolean equals;
						if (equals = dbName.toUpperCase().equals(
								loginDb)) {
							found = 1;
							getSettings().setDatabaseName(dbName);
						}

						authenticateDatabase(dbName, equals);
					}
				}
			}

			if (null != metaLoader) {

				MetaDataBase metaBase = metaLoader.getMetaData();

				// then any databases found in native file, that are not
				// already in the access map

				if (null != metaBase) {

					if (super.logger.isLoggable(Level.FINER))
						super.logger.logp(Level.FINER, super.logger.getName(),
								"MongoDBSession.setupNativeDatabaseAccess",
								"AUTH: authenticating to databases found in .native file");

					int count = metaBase.getPackageCount();

					for (int idx = 0; idx < count; idx++) {

						String dbName = ((MongoDBMetaPackage) metaBase.getPackage(idx))
								.getName();

						// Databases that already have an entry in dbAccessMap are not
						// authenticated a second time.
						if (!dbAccessMap.containsKey(dbName)) {

							boolean equals;
							if (equals = dbName.toUpperCase().equals(loginDb)) {
								found = 1;
								getSettings().setDatabaseName(dbName);
							}
							authenticateDatabase(dbName, equals);
						}
					}
				}

				// This explicit fallback for the login database is only reached when a metadata
				// loader was passed in.
				if (found == 0) {

					// the login db was not found in either metadata file,
					// so authenticate to it explicitly

					if (super.logger.isLoggable(Level.FINER))
						super.logger.logp(
								Level.FINER,
								super.logger.getName(),
								"MongoDBSession.setupNativeDatabaseAccess",
								"AUTH: login database not found in .config nor .native file; attempting to authenticate now");

					authenticateDatabase(getSettings().getDatabaseName(), true);
				}
			}

		} else if (super.logger.isLoggable(Level.FINER))
			super.logger.logp(Level.FINER, super.logger.getName(),
					"MongoDBSession.setupNativeDatabaseAccess",
					"AUTH: Authentication Disabled.");
	}

	/**
	 * Only reports whether a password is configured; it does not look at the server's
	 * authentication state.
	 */
	public boolean shouldAuthenticate() {
		return getSettings().hasPassword();
	}

	public ServerInfo getReplicaSet() {
		return replicaSet;
	}

	/**
	 * Clearing the flag makes the next open() or checkAuthentication() create a new socket.
	 */
	@Override
	public void close() throws DriverException {
		wireConnection.connection.close();
		connected = false;
	}

	@Override
	public ValueConverter getValueConverter() {
		return mongoFactory;
	}

	@Override
	public OptionSource getOptionSource() {
		return options;
	}

	public String getSeparator() {
		return separator;
	}

	/**
	 * A where-clause handling mode of 0 disables pushdown, and the expression is not generated at
	 * all. A generated element whose size is not below replicaSet.getMaxDocumentSize() is rejected.
	 */
	@Override
	public boolean executeSingleQuery(Query query, QueryExpression expression) {

		// The mode read here is both the on/off switch and the generator mode. Element code 0
		// produces the start key, whereas the batch and update methods use codes 2, 1 and 3.
		int mode = options.getWhereClauseHandlingMode();

		if (mode == 0)
			return false;

		BsonElement element = null;
		boolean ok = false;

		if (queryBuilder == null) {
			queryBuilder = new MongoDbExpressionGenerator(this);
		}

		queryBuilder.setMode(mode);
		queryBuilder.generate(expression, 0);

		element = queryBuilder.getExpression();

		if (element != null) {
			// An element as large as or larger than the server's maximum document size is dropped,
			// which leaves ok false.
			if (element.getSize() < replicaSet.getMaxDocumentSize()) {
				ok = queryBuilder.isValid();
			} else {
				element = null;
			}
		}

		// On success, any existing bounds object is reused so that sort keys and range already
		// stored on it survive.
		if (ok) {

			MongoDBQueryBounds bounds = (MongoDBQueryBounds) query.getAdapterData();

			if (bounds == null) {
				bounds = new MongoDBQueryBounds();
				query.setAdapterData(bounds);
			}

			bounds.setStartKey(element);

		} else {
			// On failure the whole bounds object is removed, including any sort keys or range set
			// earlier.
			query.setAdapterData(null);
		}

		return ok;
	}

	/**
	 * Builds one start key per expression with generator mode 0 and code 2; a missing or oversized
	 * element stops the loop and discards all keys.
	 */
	@Override
	public boolean executeBatchQuery(Query query, QueryExpression[] expressions) {

		BsonElement elements[];
		int length = expressions.length;
		boolean ok = false;

		if (queryBuilder == null)
			queryBuilder = new MongoDbExpressionGenerator(this);

		queryBuilder.setMode(0);
		elements = new BsonElement[length];

		// ok is overwritten on every pass, so after the loop it holds the validity reported for
		// the final expression. An empty array skips the loop, leaves ok false, and clears the
		// adapter data.
		for (int i = 0; i < length; i++) {

			queryBuilder.generate(expressions[i], 2);
			BsonElement element = queryBuilder.getExpression();

			if (element == null) {
				ok = false;
				elements = null;
				break;
			}

			if (element.getSize() >= replicaSet.getMaxDocumentSize()) {
				ok = false;
				elements = null;
				break;
			}

			elements[i] = element;
			ok = queryBuilder.isValid();
		}

		if (ok) {

			MongoDBQueryBounds bounds = (MongoDBQueryBounds) query.getAdapterData();

			if (bounds == null) {
				bounds = new MongoDBQueryBounds();
				query.setAdapterData(bounds);
			}

			bounds.setStartKeys(elements);

		} else {
			query.setAdapterData(null);
		}

		return ok;
	}

	/**
	 * Works like executeBatchQuery but with code 1, and the elements are stored as end keys.
	 */
	@Override
	public boolean executeBatchWrite(Query query, QueryExpression[] expressions) {

		int length = expressions.length;
		BsonElement elements[] = new BsonElement[length];
		boolean ok = false;

		if (queryBuilder == null)
			queryBuilder = new MongoDbExpressionGenerator(this);

		queryBuilder.setMode(0);

		for (int i = 0; i < length; i++) {

			// As in the batch query, an empty expression array leaves ok false and clears the
			// adapter data.
			queryBuilder.generate(expressions[i], 1);
			BsonElement element = queryBuilder.getExpression();

			if (element == null) {
				ok = false;
				elements = null;
				break;
			}

			if (element.getSize() >= replicaSet.getMaxDocumentSize()) {
				ok = false;
				elements = null;
				break;
			}

			ok = queryBuilder.isValid();
			elements[i] = queryBuilder.getExpression();
		}

		if (ok) {

			MongoDBQueryBounds bounds = (MongoDBQueryBounds) query.getAdapterData();

			if (bounds == null) {
				bounds = new MongoDBQueryBounds();
				query.setAdapterData(bounds);
			}

			bounds.setEndKeys(elements);

		} else {
			query.setAdapterData(null);
		}

		return ok;
	}

	/**
	 * Uses the configured mode like executeSingleQuery but with code 3, and the single element
	 * becomes the end key.
	 */
	@Override
	public boolean executeUpdateQuery(Query query,
			QueryExpression[] expressions, QueryExpression expression) {

		// Give up if where clause handling is disabled

		int mode = options.getWhereClauseHandlingMode();

		if (mode == 0)
			return false;

		BsonElement element = null;
		boolean ok = false;

		if (queryBuilder == null) {
			queryBuilder = new MongoDbExpressionGenerator(this);
		}

		queryBuilder.setMode(mode);
		queryBuilder.generate(expression, 3);

		element = queryBuilder.getExpression();

		if (element != null) {
			if (element.getSize() < replicaSet.getMaxDocumentSize()) {
				ok = queryBuilder.isValid();
			} else {
				element = null;
			}
		}

		if (ok) {

			MongoDBQueryBounds bounds = (MongoDBQueryBounds) query.getAdapterData();

			if (bounds == null) {
				bounds = new MongoDBQueryBounds();
				query.setAdapterData(bounds);
			}

			bounds.setEndKey(element);

		} else {
			query.setAdapterData(null);
		}

		return ok;
	}

	/**
	 * The query is simple unless a selected column needs special handling. For complete tables
	 * this means a virtual column; for other tables it means a name with a dotted index segment.
	 */
	@Override
	public boolean isSimpleSelect(Query query) {

		TableMetadata table = query.getTable();
		boolean complete = ((MongoDBMetaTable) table.getNativeTable())
				.isComplete();
		int count = table.getColumnCount();
		boolean[] flags = query.getColumnSelection().getFlags();

		for (int i = 0; i < count; i++) {
			if (flags[i]) {
				MongoColumn column = (MongoColumn) table
						.getColumn(i).getColumn();

				if (complete) {
					if (column.isVirtual())
						return false;
				} else {
					// For example, "items.0.price" matches and makes the query non-simple, while
					// "items.price" does not match.
					if (column.getName().matches(".*\\.[0-9]*\\..*"))
						return false;
				}
			}
		}

		return true;
	}

	/**
	 * Builds one sort element per ORDER BY item. If an item holds several expressions, the last
	 * one overwrites the earlier ones in elements[i].
	 */
	@Override
	public boolean setSortOrder(Query query, OrderByList sortOrder) {

		BsonElement elements[];
		MongoDBQueryBounds bounds;

		int count = sortOrder.size();
		elements = new BsonElement[count];

		bounds = (MongoDBQueryBounds) query.getAdapterData();

		// Construct Bson sorting keys object

		for (int i = 0; i < count; i++) {
			OrderByItem sortItem = (OrderByItem) sortOrder
					.get(i);
			SqlExpression[] keys = sortItem.getExpressions();
			for (int i1 = 0; i1 < keys.length; i1++) {
				SqlExpression key = keys[i1];
				if (keys[i1].getType() == SqlExpression.COLUMN_REFERENCE) {
					int columnIndex = ((ColumnReference) key).getColumnIndex();

					// Column keys sort on the field inside the _id document. For example, a
					// descending sort on field "city" becomes BsonDouble("_id.city", -1).
					MongoColumn column = (MongoColumn) query
							.getTable().getColumn(columnIndex).getColumn();

					// Returning false here leaves the query's adapter data untouched.
					if (column.isVirtual())
						return false;

					String name = column.getFieldName();
					if (name == null) {
						name = column.getName();
					}
					// Sort on the field inside the _id document
					String path = "_id" + "." + name;

					int direction = sortItem.isDescending() ? -1 : 1;
					elements[i] = new BsonDouble(path, direction);

				} else {
					// Any non-column key must carry a name; an unnamed expression cancels the sort
					// pushdown.
					if (!(keys[i1] instanceof NamedExpression))
						return false;

					String name = ((NamedExpression) key).getName();
					int direction = sortItem.isDescending() ? -1 : 1;

					elements[i] = new BsonDouble(name, direction);
				}
			}
		}

		// Set sort keys in bounds object...

		if (bounds == null) {
			bounds = new MongoDBQueryBounds();
			query.setAdapterData(bounds);
		}

		bounds.setExtraKeys(elements);

		// Complete...

		return true;
	}

	/**
	 * Records the offset and limit, using -1 for "no bound". For example, (0, Integer.MAX_VALUE)
	 * is stored as (-1, -1), while (10, 5) is stored unchanged.
	 */
	@Override
	public void setRange(Query query, int offset, int limit) {

		MongoDBQueryBounds bounds = (MongoDBQueryBounds) query
				.getAdapterData();

		if (bounds == null) {
			bounds = new MongoDBQueryBounds();
			query.setAdapterData(bounds);
		}

		if (offset == 0)
			offset = -1;

		if (limit == Integer.MAX_VALUE)
			limit = -1;

		bounds.setRange(offset, limit);
	}

	/**
	 * Authenticates the table's database, then runs the query through a new protocol handler that
	 * shares the session socket. The returned reader is positioned at the row count that
	 * executeQuery reported.
	 */
	@Override
	public ResultReader executeQuery(Query query, long fetchSize,
			boolean flag) throws DriverException {

		MongoDBReader queryConn;
		int rowCount;

		if (wireConnection == null)
			throw errors.notConnected();

		// Log query...

		if (super.logger.isLoggable(Level.CONFIG)) {
			super.logger.logp(Level.CONFIG, super.logger.getName(),
					"MongoDBSession.query", "Enter");
		}

		// Authenticate against the database to be queried

		authenticateDatabase(((MongoDBMetaTable) query
				.getTable().getNativeTable()).getDatabase().getName(), true);

		// New protocol handler sharing the existing socket connection

		queryConn = new MongoDBReader(this,
				wireConnection.connection,
				this.statsEnabled ? this.statistics : null);

		rowCount = queryConn.executeQuery(query);

		MongoDBResultReader reader = new MongoDBResultReader(
				this, queryConn, query);

		reader.seekTo(rowCount);
		return reader;
	}

	final String describeQuery(Query query, int mode,
			String authDb) throws DriverException {

		String query1 = "garbage";

		if (textBuffer == null)
			textBuffer = new TextBuffer(2048);

		textBuffer.clear();

		return query1;
	}

	/**
	 * Only queries over a single table count as single statements.
	 */
	@Override
	public boolean isSingleStatement(Query query) throws DriverException {

		if (query.getTableCount() > 1)
			return false;

		return true;
	}

	@Override
	public String getNativeSql(Query query) throws DriverException {
		return describeQuery(query, 1, null);
	}

	/**
	 * GET_STATS returns the statistics table. ENABLE_STATS takes values[0] as a Boolean and sets
	 * the flag, and it, like every other command name, returns a one-row STATUS table containing
	 * "ok".
	 */
	@Override
	public CommandRowSet executeCommand(MetaCommand command,
			MetaParam[] params, Object values[]) throws DriverException {

		String status = "ok";
		String commandName = command.getName();

		if (commandName.equals(GET_STATS_COMMAND))
			return statistics.toStatsTable(this.statsEnabled);

		if (commandName.equals(ENABLE_STATS_COMMAND))
			statsEnabled = (Boolean) values[0];

		MongoDBRowSet rowSet = new MongoDBRowSet(new String[] { "STATUS" });

		rowSet.addRow(new String[] { status });
		rowSet.computeWidths();

		return rowSet;
	}

	@Override
	public MetaCommand[] getFunctions() throws DriverException {
		return noFunctions;
	}

	@Override
	public MetaCommand[] getCommands() {
		// A new array is built on each call; both commands are handled in executeCommand.
		return new MetaCommand[] { new MetaCommand(GET_STATS_COMMAND), new MetaCommand(ENABLE_STATS_COMMAND) };
	}

	@Override
	public void prepareCommand(MetaCommand command) throws DriverException {
	}

	@Override
	public int executeUpdate(Command command)
			throws DriverException {

		// An insert counts the rows of the command (getlasterror reports no count for inserts);
		// updates and deletes count the documents the server reports.
		int updated = command.rows.length;

		MongoDBMetaTable table = (MongoDBMetaTable) command.table
				.getNativeTable();

		authenticateDatabase(table.getDatabase().getName(), true);

		// Command type 1 is the insert path, type 2 deletes and type 3 updates; any other type
		// does nothing and returns the command's row count.
		switch (command.type) {
		case 1:

			// Inserts and updates are refused when any target column is nested or has an array
			// member.
			if (hasUpdateBlocker(command)) {
				throw errors
						.complexOperationNotSupported("INSERT");
			}
			wireConnection.runCommand(command);
			break;

		case 2:

			// Deletes are refused for tables whose state is set.
			if (table.isStateSet())
				throw errors.deleteNormalizedError();

			updated = wireConnection.runDeleteBatch(command);
			break;

		case 3:

			if (hasUpdateBlocker(command)) {
				throw errors
						.complexOperationNotSupported("UPDATE");
			}
			updated = wireConnection.runUpdateBatch(command);
			break;

		default:
			break;
		}

		return updated;
	}

	/**
	 * True if any target column has an array member or a parent column; an empty column list gives
	 * false.
	 */
	private final boolean hasUpdateBlocker(Command command) {

		ColumnMetadata[] columns;
		MongoColumn column;

		columns = command.columns;

		for (ColumnMetadata columnMeta : columns) {

			column = (MongoColumn) columnMeta.getColumn();
			if (column.hasArrayMember() || null != column.getParent()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The getters below return the values copied in open().
	 */
	public int getSampleSize() {
		return sampleSize;
	}

	public double getDefaultVarcharMultiplier() {
		return defaultVarcharMultiplier;
	}

	public boolean isSuffixMultiplier() {
		return suffixMultiplier;
	}

	public int getMinVarcharSize() {
		return minVarcharSize;
	}

	public int getMaxVarcharSize() {
		return maxVarcharSize;
	}

	/**
	 * Always 4000, whatever the options say.
	 */
	public int getMaxBytes() {
		return MAX_BYTES;
	}

	public String getLeadingUnderscoreReplacement() {
		return leadingUnderscoreReplacement;
	}

	public boolean isUseNative() {
		return useNative;
	}

	public String getNormalizeMode() {
		return normalizeMode;
	}

	public String getSampleSet() {
		return sampleSet;
	}

	// Aggregation stages pushed down: $skip, $limit and $sort counts. A failed
	// aggregation takes its stages off again.

	public int getSkipCount() {
		return skipCount;
	}

	public void setSkipCount(int skipCount) {
		this.skipCount = skipCount;
	}

	public int getLimitCount() {
		return limitCount;
	}

	public void setLimitCount(int limitCount) {
		this.limitCount = limitCount;
	}

	public int getSortCount() {
		return sortCount;
	}

	public void setSortCount(int sortCount) {
		this.sortCount = sortCount;
	}

	@Override
	public int getMaxRowsOption() {
		return maxRowsOption;
	}

	@Override
	public void setMaxRowsOption(int maxRowsOption) {
		this.maxRowsOption = maxRowsOption;
	}

	/**
	 * Fixed values: no fetch direction and no field-size limit are reported.
	 */
	@Override
	public int getFetchDirection() {
		return 0;
	}

	@Override
	public int getMaxFieldSize() {
		return 0;
	}

	@Override
	public long getSizeLimit() {
		return sizeLimit;
	}

	@Override
	public void setSizeLimit(long sizeLimit) {
		this.sizeLimit = sizeLimit;
	}

	@Override
	public int getQueryTimeoutSeconds() {
		return queryTimeoutSeconds;
	}

	@Override
	public void setQueryTimeoutSeconds(int queryTimeoutSeconds) {
		this.queryTimeoutSeconds = queryTimeoutSeconds;
	}

	@Override
	public int getFetchLimit() {
		return fetchLimit;
	}

	@Override
	public void setFetchLimit(int fetchLimit) {
		this.fetchLimit = fetchLimit;
	}

	@Override
	public int getPageSize() {
		return pageSize;
	}

	@Override
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * Every option index reports 0.
	 */
	@Override
	public int getOptionValue(int index) {
		return 0;
	}

	@Override
	public AdapterStatement createStatement(AdapterStatement.Option option) throws DriverException {
		return null;
	}

	@Override
	public HashMap<String, Integer> createObject(NameMapper nameMapper)
			throws DriverException {
		return null;
	}

	@Override
	public HashMap<String, Integer> dropTable(TableMetadata table,
			boolean checkExistance) throws DriverException {
		return null;
	}

	@Override
	public HashMap<String, Integer> createTable(TableMetadata table,
			ObjectDefinition definition, int options)
			throws DriverException {
		return null;
	}

	@Override
	public HashMap<String, Integer> defineColumn(ColumnMetadata column)
			throws DriverException {
		return null;
	}

	@Override
	public HashMap<String, Integer> alterColumn(TableMetadata table,
			ColumnMetadata column, MetaFlags flags) throws DriverException {
		return null;
	}

	@Override
	public long getTotalSize()
			throws DriverException {
		return 0;
	}

	@Override
	public ResultReader scanTable(TableMetadata table, QueryExpression expression, long skipCount)
			throws DriverException {
		return null;
	}

	/**
	 * Returns the catalog that open() set from the server version; this needs a metadata loader.
	 */
	@Override
	public String getCatalogName() {
		return ((MongoDbMetaData) super.metaLoader.getMetaData())
				.getCatalog();
	}

	@Override
	public String getDefaultSchema() {
		return null;
	}

	public MongoDbErrors getErrors() {
		return errors;
	}

	public Logger getSessionLogger() {
		return super.logger;
	}

	@Override
	public StringBuilder getStringBuilder() {
		return builder;
	}

	/**
	 * Grows the shared buffer only when a larger size is requested and never shrinks it. For
	 * example, a request for 100 followed by one for 50 returns the same 100-char array, so
	 * callers must use the buffer before asking again.
	 */
	@Override
	public char[] getCharBuffer(int size) {

		if (this.charBuffer.length < size)
			this.charBuffer = new char[size];

		return this.charBuffer;
	}

	public int getNativeFetchSize() {
		return getSettings().getNativeFetchSize();
	}

	@Override
	public Logger getLogger() {
		return super.logger;
	}

	@Override
	public LogFormatter getLogFormatter() {
		return logFormatter;
	}

	@Override
	public int getTraceLevel() {
		return 0;
	}

	@Override
	public ConnectionSettings getSettings() {
		return options;
	}

	/**
	 * Same grow-only rule as getCharBuffer, applied to the shared byte buffer.
	 */
	@Override
	public byte[] getByteBuffer(int size) {

		if (byteBuffer.length < size)
			byteBuffer = new byte[size];

		return byteBuffer;
	}

	/**
	 * Reads the driver properties from the loaded metadata's filter, not from the properties
	 * passed to open().
	 */
	public DriverProperties getDriverProperties() {
		return ((MongoDbMetaData) super.metaLoader
				.getMetaData()).getFilter();
	}

	@Override
	public MongoDbErrors getErrorHandler() {
		return errors;
	}

	@Override
	public MongoDbAdapter getAdapter() {
		return mongoFactory;
	}

	@Override
	public int getTimeout() {
		return queryTimeoutSeconds;
	}

	/**
	 * Comes from the current socket, so it changes when the connection is replaced.
	 */
	public CharsetConverter getCharsetConverter() {
		return wireConnection.connection.charsetConverter;
	}

	// True if the database was authenticated or is readable

	public static boolean isAnyAuthorized(Boolean[] authFlags) {

		// Index 0 holds the authentication result and index 1 holds read access, as recordDbAccess
		// stores them, and null counts as false. For example, {null, TRUE} gives true and {FALSE,
		// null} gives false.
		if ((null != authFlags[0] && authFlags[0])
				|| (null != authFlags[1] && authFlags[1]))
			return true;

		return false;
	}

	/**
	 * Built once and cached. With authentication on, it holds only the databases in dbAccessMap
	 * that have some access, in the map's unspecified iteration order, and later changes to the
	 * map are not reflected.
	 */
	@Override
	public CatalogInfo getCatalogInfo() throws DriverException {

		if (null == schemaTool) {
			if (authEnabled) {
				ArrayList list = new ArrayList();

				for (Map.Entry<String, Boolean[]> entry : dbAccessMap.entrySet()) {
					DatabaseInfo schema = new DatabaseInfo(
							entry.getKey().toString(),
							this.wireConnection, useNative);

					if (MongoDBSession.isAnyAuthorized(entry
							.getValue()))
						list.add(schema);
				}
				schemaTool = new CatalogInfo(this, list);

			} else
				schemaTool = new CatalogInfo(this);

			schemaTool.load();
		}

		return schemaTool;
	}

	/**
	 * Asks the server for all databases. Only an authorization error switches to the fallback: the
	 * databases the access map marks as reachable, plus the login database.
	 */
	@Override
	public ArrayList<DatabaseInfo> getDatabases() throws DriverException {

		ArrayList list = new ArrayList();

		try {
			// This may fail with auth errors under certain conditions.
			list = wireConnection.getDatabases();

		} catch (DriverException e) {
			if (!MongoDbErrors.isAuthorizationError(e.toString())) {
				if (super.logger.isLoggable(Level.FINER))
					super.logger.logp(
							Level.FINER,
							super.logger.getName(),
							"MongoDBMetaData.initializeNativeMetaData",
							"DISC: error retrieving schema list", e);
				throw e;
			}

			// If auth error, retrieve databases individually from access map

			if (super.logger.isLoggable(Level.FINER))
				super.logger.logp(
						Level.FINER,
						super.logger.getName(),
						"MongoDBMetaData.initializeNativeMetaData",
						"DISC: not authorized to retrieve schema list.");

			// The login database is matched case-insensitively, and a match is authenticated with
			// errors raised.
			String loginDb = getLoginDatabase().toUpperCase();
			int found = 0;
			HashMap map = getDbAccessMap();

			if (null != map) {
				Set<Map.Entry<String, Boolean[]>> set = map.entrySet();

				for (Map.Entry<String, Boolean[]> entry : set) {
					if (MongoDBSession.isAnyAuthorized(entry
							.getValue())) {
						list.add(new DatabaseInfo(
								entry.getKey(), this, useNative));

						if (super.logger.isLoggable(Level.FINER))
							super.logger.logp(
									Level.FINER,
									super.logger.getName(),
									"MongoDBMetaData.initializeNativeMetaData",
									"DISC: -- adding authorized schema " + entry.getKey()
									+ " to schema list");

						if (entry.getKey().toUpperCase().equals(loginDb)) {
							found = 1;
							authenticateDatabase(getLoginDatabase(), true);
						}
					}
				}
			}

			// If login Schema wasn't found amongst the authorized ones, add it
			// anyway

			if (found == 0) {
				super.logger.logp(Level.FINER, super.logger.getName(),
						"MongoDBMetaData.initializeNativeMetaData",
						"DISC: -- adding login db " + getLoginDatabase() + " to schema list");

				list.add(new DatabaseInfo(getLoginDatabase(), this,
						useNative));
				authenticateDatabase(getLoginDatabase(), true);
			}
		}

		return list;
	}

	@Override
	public ArrayList<TableDef> getTables(DatabaseInfo schema)
			throws DriverException {
		return wireConnection.getTables(schema);
	}

	@Override
	public ArrayList<ColumnInfo> getColumns(TableDef tableInfo)
			throws DriverException {
		return this.wireConnection.getColumns(tableInfo);

	}

	/**
	 * Writes the metadata to "<fileName>.MONGODB.native"; for example, "conn" becomes
	 * "conn.MONGODB.native". The finally block closes the stream even when the write fails.
	 */
	@Override
	public void saveNativeMetaData(MetaDataBase metaData, String fileName,
			ArrayList<DatabaseInfo> cats) throws DriverException,
			IOException {
		String name = fileName + "." + "MONGODB" + ".native";
		FileStore store = FileStore.getInstance();
		final OutputStream stream = new BufferedOutputStream(store.openOutputStream(name));
		try {
			metaData.write(stream);
		} finally {
			stream.close();
		}
	}

	@Override
	public ArrayList<DatabaseInfo> getConfiguredDatabases() throws DriverException {
		return super.environment.getMetaOptions().getSchemas();
	}

	/**
	 * Passes the session's native-mode flag on to the adapter.
	 */
	@Override
	public ColumnInfo newColumnInfo(String name, String originalName)
			throws DriverException {
		return mongoFactory.newColumnInfo(name, originalName,
				useNative);
	}

	/**
	 * Marks authentication as pending so that a failed admin probe may be retried over SSL. The
	 * server is only queried while authEnabled is still null, and the returned value is the flag
	 * that the probe is expected to set.
	 */
	@Override
	public boolean checkAuthentication(boolean allowFailure) throws DriverException {

		authPending = true;
		authAllowFailure = allowFailure;

		// Query the server only while the authentication state is unknown

		if (null == authEnabled) {

			// Opens a socket only if none exists, so a following open() reuses it.
			if (!connected) {
				wireConnection = openConnection(getSettings().getServerName(), getSettings().getPort());
			}

			if (this.wireConnection == null)
				return false;

			try {
				this.wireConnection.loadSessionInfo("admin");
			} catch (DriverException e) {
				handleConnectFailure(e);
			}
		}

		return authEnabled;
	}

	/**
	 * Turning authentication on replaces dbAccessMap with a new empty map and drops any earlier
	 * records; turning it off keeps the existing map.
	 */
	public void setAuthEnabled(boolean isAuth) {

		authEnabled = isAuth;
		if (authEnabled == true)
			dbAccessMap = new HashMap<String, Boolean[]>();
	}

	public Boolean getAuthEnabledFlag() {
		return authEnabled;
	}

	/**
	 * Does nothing when authentication is off or still unknown. An unknown database goes to the
	 * authenticator. A database already recorded is not authenticated again, and it raises error
	 * 18 only if it has no access and errorIfNotAuthorized is true.
	 */
	public void authenticateDatabase(String dbName, boolean errorIfNotAuthorized)
			throws DriverException {

		if (null == authEnabled || authEnabled == false)
			return;

		Boolean[] authPair = dbAccessMap.get(dbName);

		if (null == authPair) {

			// not known yet, so authenticate and set pair

			authenticator.authenticate(dbName, errorIfNotAuthorized);

		} else if (errorIfNotAuthorized && !isAnyAuthorized(authPair))
			throw errors.fromBsonError(
					"User previously found to be not authorized on: " + dbName
					+ ".", 18);
	}

	/**
	 * The first record for a database wins and later calls for the same name are ignored. Null
	 * results stay null in the stored pair.
	 */
	public void recordDbAccess(String dbName, Boolean isAuthenticated,
			Boolean isAuthorized) {

		if (!dbAccessMap.containsKey(dbName)) {

			Boolean[] authPair = new Boolean[2];

			if (null != isAuthenticated)
				authPair[0] = new Boolean(isAuthenticated.booleanValue());

			if (null != isAuthorized)
				authPair[1] = new Boolean(isAuthorized.booleanValue());

			dbAccessMap.put(dbName, authPair);

			// Log the access found for this database.

			if (super.logger.isLoggable(Level.FINER)) {
				String optype;
				if (null != isAuthenticated && isAuthenticated.booleanValue())
					optype = "Authenticated:  ";
				else
					optype = ((null != isAuthorized && isAuthorized
							.booleanValue()) ? "Read Access:  " : "No Access:  ");

				super.logger.logp(Level.FINER, super.logger.getName(),
						"MongoDBSession.setDBAccessEntry",
						"AUTH: Results: " + optype + dbName);
			}
		}
	}

	public String getLoginDatabase() {
		return options.getDatabaseName();
	}

	public HashMap<String, Boolean[]> getDbAccessMap() {
		return dbAccessMap;
	}

	/**
	 * Creates a "SHA1PRNG" generator on first use. If the platform lacks that algorithm, the
	 * exception is converted to a driver error.
	 */
	public SecureRandom getSecureRandom() throws DriverException {

		if (null == secureRandom) {
			try {
				secureRandom = SecureRandom.getInstance("SHA1PRNG");
			} catch (NoSuchAlgorithmException e) {
				throw errors.fromException(e);
			}
		}

		return secureRandom;
	}

	/**
	 * Complete tables report -1. Pending tables are counted by scanning, and all others use the
	 * server's count.
	 */
	@Override
	public long getRowCount(TableMetadata table) {

		MongoDBMetaTable metaTable = (MongoDBMetaTable) table
				.getNativeTable();
		if (metaTable.isComplete())
			return -1;

		if (metaTable.isPending())
			return wireConnection.countRowsByScan(metaTable);

		return wireConnection.countRows(metaTable);
	}

	/**
	 * Only in "normalizeAll" mode, compared case-insensitively: each loaded schema has the
	 * strategy applied with -1, and the metadata's own list is sorted in place and returned. In
	 * every other case the result is null.
	 */
	@Override
	public List<DatabaseInfo> getNormalizedDatabases() {

		if (normalizeMode.equalsIgnoreCase("normalizeAll")) {
			ArrayList<DatabaseInfo> schemas;

			// Apply the normalization strategy to each schema of the loaded
			// metadata

			schemas = ((MongoDbMetaData) super.environment
					.getMetaLoader().getMetaData()).schemas;

			if (null != schemas) {
				for (DatabaseInfo schema : schemas)
					schema.applyStrategy(this, -1);

				Collections.sort(schemas);
				return schemas;
			}
		}

		return null;
	}

	/**
	 * Leaf schemas are always locked and set to state 2. In "normalizeAll" mode leaves also get
	 * the strategy with -1 and non-leaves get the default strategy; in other modes non-leaves are
	 * only finished.
	 */
	public void applyNormalization(ValueConverter valueConverter,
			ArrayList<DatabaseInfo> oldSchemas,
			ArrayList<DatabaseInfo> schemas,
			JProgressBar progressBar, Integer val, Integer max) {

		if (normalizeMode.equalsIgnoreCase("normalizeAll")) {

			for (DatabaseInfo schema : schemas) {
				if (schema.isLeaf()) {
					schema.setLocked(true);
					schema.applyStrategy(this, -1);
					schema.setState(2);
				}
				else
					schema.applyStrategy(this);
			}
		} else {

			for (DatabaseInfo schema : schemas) {
				if (schema.isLeaf()) {
					schema.setLocked(true);
					schema.setState(2);
				}
				else
					schema.finish();
			}
		}
	}

	/**
	 * Index 0 or 1 (and any negative index) is refused when the schema format starts with
	 * "normalize", for example "normalizeAll". All other combinations are allowed.
	 */
	public static boolean isAllowedOption(int selectedIndex,
			SessionProperties props) {

		DriverProperties driverProps = (DriverProperties) props;

		if (selectedIndex < 2
				&& driverProps.getSchemaFormat().startsWith("normalize"))
			return false;

		return true;
	}

	/**
	 * Case-insensitive check; normalizeMode is only set after open() has run.
	 */
	public boolean isNormalizeAll() {
		return normalizeMode.equalsIgnoreCase("normalizeAll");
	}
}
