/*
 * Connects the adapter layer to a SOAP query and object service. Query trees become ROQL SELECT
 * text that runs as CSV queries, write batches become generic object graphs sent as create, update
 * or destroy calls, and analytics reports plus a set of diagnostic commands are offered as
 * callable commands. open must run first: it stores the SoapClient in session, which every later
 * service call reads, refreshes the stored metadata change time and checks whether the server
 * accepts a USE prefix. Each service call sits in the same retry loop: failover error codes pause
 * ten seconds and retry, timeouts (SQLSTATE HYT00) retry at once, and any other error is rethrown.
 * Per-connection state includes fetchSize, the server limits cached on the session, reusable char
 * and byte buffers, and callCount, which the call log reports.
 */
package com.ellefen.lanlaren.adapter.rightnow;

import com.ellefen.lanlaren.adapter.AdapterConnection;
import com.ellefen.lanlaren.adapter.AdapterContext;
import com.ellefen.lanlaren.adapter.AdapterImpl;
import com.ellefen.lanlaren.adapter.AdapterRoot;
import com.ellefen.lanlaren.adapter.BaseAdapter;
import com.ellefen.lanlaren.adapter.BaseSettings;
import com.ellefen.lanlaren.adapter.CommandResult;
import com.ellefen.lanlaren.adapter.RightNowSession;
import com.ellefen.lanlaren.adapter.RowReader;
import com.ellefen.lanlaren.adapter.TableCommand;
import com.ellefen.lanlaren.adapter.TableSpec;
import com.ellefen.lanlaren.adapter.WriteBatch;
import com.ellefen.lanlaren.adapter.metadata.ClassMapping;
import com.ellefen.lanlaren.adapter.rightnow.soap.MetaDataAttribute;
import com.ellefen.lanlaren.adapter.metadata.MetaDataColumn;
import com.ellefen.lanlaren.adapter.metadata.MetaDataContainer;
import com.ellefen.lanlaren.adapter.metadata.MetaDataFieldBase;
import com.ellefen.lanlaren.adapter.metadata.MetaDataRoot;
import com.ellefen.lanlaren.adapter.metadata.MetaDataRequest;
import com.ellefen.lanlaren.adapter.metadata.MetaDataSource;
import com.ellefen.lanlaren.adapter.metadata.TableMetadata;
import com.ellefen.lanlaren.adapter.query.AndClause;
import com.ellefen.lanlaren.adapter.query.ColumnClause;
import com.ellefen.lanlaren.adapter.query.IsNotNullClause;
import com.ellefen.lanlaren.adapter.query.NestedQueryNode;
import com.ellefen.lanlaren.adapter.query.Clause;
import com.ellefen.lanlaren.adapter.query.QueryNode;
import com.ellefen.lanlaren.adapter.rightnow.RightNowProperties.QueryDatabaseOption;
import com.lanlaren.adapter.rightnow.metadata.ColumnTypeTable;
import com.lanlaren.adapter.rightnow.metadata.NameMappingMetadata;
import com.lanlaren.adapter.rightnow.metadata.RightNowAttributeRef;
import com.lanlaren.adapter.rightnow.metadata.RightNowDatabaseMetaData;
import com.lanlaren.adapter.rightnow.metadata.RightNowMetaDataAttribute;
import com.lanlaren.adapter.rightnow.metadata.RightNowMetaDataClass;
import com.lanlaren.adapter.rightnow.metadata.RightNowMetaDataField;
import com.lanlaren.adapter.rightnow.metadata.RightNowMetaDataTable;
import com.ellefen.lanlaren.adapter.rightnow.query.WhereClauseBuilder;
import com.ellefen.lanlaren.adapter.rightnow.soap.AnalyticsReport;
import com.ellefen.lanlaren.adapter.rightnow.soap.BaseObject;
import com.ellefen.lanlaren.adapter.rightnow.soap.ObjectBatchWriter;
import com.ellefen.lanlaren.adapter.rightnow.soap.CategoryItem;
import com.ellefen.lanlaren.adapter.rightnow.soap.CsvTable;
import com.ellefen.lanlaren.adapter.rightnow.soap.CsvTables;
import com.ellefen.lanlaren.adapter.rightnow.soap.DataType;
import com.ellefen.lanlaren.adapter.rightnow.soap.DataValue;
import com.ellefen.lanlaren.adapter.rightnow.soap.QualifiedTypeName;
import com.ellefen.lanlaren.adapter.rightnow.soap.GenericField;
import com.ellefen.lanlaren.adapter.rightnow.soap.GenericObject;
import com.ellefen.lanlaren.adapter.rightnow.soap.MetaDataClass;
import com.ellefen.lanlaren.adapter.rightnow.soap.NamedReference;
import com.ellefen.lanlaren.adapter.rightnow.soap.QueryResult;
import com.ellefen.lanlaren.adapter.rightnow.soap.ReportColumn;
import com.ellefen.lanlaren.adapter.rightnow.soap.ReportFilter;
import com.ellefen.lanlaren.adapter.rightnow.soap.Requirement;
import com.ellefen.lanlaren.adapter.rightnow.soap.SoapContext;
import com.ellefen.lanlaren.adapter.rightnow.soap.FileDataFetcher;
import com.ellefen.lanlaren.adapter.rightnow.soap.MetaDataFetcher;
import com.ellefen.lanlaren.adapter.rightnow.soap.MetaDataForClassFetcher;
import com.ellefen.lanlaren.adapter.rightnow.soap.MetaDataLastChangeTimeFetcher;
import com.ellefen.lanlaren.adapter.rightnow.soap.NamedIdValuesFetcher;
import com.ellefen.lanlaren.adapter.rightnow.soap.NamedIdHierarchyValuesFetcher;
import com.ellefen.lanlaren.adapter.rightnow.soap.CsvQueryFetcher;
import com.ellefen.lanlaren.adapter.rightnow.soap.ObjectQueryFetcher;
import com.ellefen.lanlaren.adapter.rightnow.soap.SoapFault;
import com.ellefen.lanlaren.adapter.rightnow.soap.SoapClient;
import com.ellefen.lanlaren.adapter.rightnow.soap.AnalyticsReportRunner;
import com.ellefen.lanlaren.adapter.schematool.SchemaOptions;
import com.ellefen.lanlaren.error.AdapterException;
import com.ellefen.lanlaren.error.ErrorFactory;
import com.ellefen.lanlaren.sql.SqlConstants;
import com.ellefen.lanlaren.sql.lib.LogBuffer;
import com.ellefen.lanlaren.sql.types.BinaryData;

import java.io.OutputStream;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Implements SoapContext, and this connection is passed as the context argument to every fetcher,
 * to AnalyticsReportRunner and to ObjectBatchWriter, next to session.
 */
public class RightNowConnection extends AdapterConnection 
	implements SoapContext {
	/**
	 * Null until open assigns it. executeQuery, getCommands and describeObjects refuse to run
	 * while it is null. The other service methods pass it straight to the fetchers.
	 */
	SoapClient session;
	/**
	 * Supplies the error factory in the constructor and the SoapClient in open. getSessionFactory
	 * returns it.
	 */
	private RightNowAdapter sessionFactory;
	/**
	 * Connection properties: retry count, fetch size, USE target, trust store settings and the
	 * test-command switch. Locals named options in executeQuery and buildSelectStatement hide this
	 * field, so buildSelectStatement has to reach it as this.options.
	 */
	private RightNowProperties options;
	private RightNowError errors;
	/**
	 * Built on the first getDocumentBuilder call and then reused for the life of the connection.
	 */
	private DocumentBuilder documentBuilder;

	/**
	 * Collects the name/value pairs written by open, logCallStart, logCallEnd and logMemoryUsage.
	 * getLogBuffer exposes the same instance.
	 */
	final LogBuffer logBuffer = new LogBuffer();
	/**
	 * Starts at zero length. getChars replaces it with a larger array only when a caller asks for
	 * more than it holds.
	 */
	private char[] charBuffer = SqlConstants.EMPTY_CHARS;
	private byte[] byteBuffer = EMPTY_BYTES;
	/**
	 * Starts with room for 2048 characters. getBuffer hands out this same builder, not a copy.
	 */
	StringBuilder sqlBuilder = new StringBuilder(2048);

	/**
	 * Page size for CSV queries, object queries and report runs. The constructor may override it
	 * from the properties, applyFetchSize clamps it to server limits, and loadLimits sets it to 5
	 * for the duration of its own query.
	 */
	int fetchSize = DEFAULT_FETCH_SIZE;
	/**
	 * Field separator passed to every CSV query and report run.
	 */
	private String delimiter = LIST_SEPARATOR;
	/**
	 * Raised by one on each flush and written into each WS_ENTER and WS_EXIT log entry as
	 * wsCallCount.
	 */
	int callCount;
	/**
	 * UTC formatter used to parse SYSDATE() text in getServerTime. That method may swap it for an
	 * ISO-style pattern, and the swap persists.
	 */
	DateFormat dateFormat;

	public RightNowConnection(RightNowAdapter sessionFactory,
			AdapterContext environment,
			 RightNowProperties properties,
			MetaDataRoot metadataOptions) {
		super(environment, metadataOptions);
		this.sessionFactory = sessionFactory;
		this.options = properties;
		// Takes the factory's error object, so errors raised here come from the same source as the
		// factory's own errors.
		this.errors = sessionFactory.getErrors();
		// UTC is set so that parsed server times are not shifted by the JVM's default zone.
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Starting fetch size from the options (0, the default, keeps DEFAULT_FETCH_SIZE).
		// applyFetchSize later clamps it to the server's limits.
		if (properties.getFetchSize() > 0)
			fetchSize = properties.getFetchSize();
	}

	@Override
	public void open(BaseSettings settings) throws AdapterException {
		// A second open on a live connection is refused rather than replacing the session.
		if(session != null)
			throw this.errors.alreadyOpenError();
		
		// The FINE check keeps the buffer work off the normal path. The reset makes this entry
		// carry only the session options.
		if (logger.isLoggable(Level.FINE)) {
			logBuffer.reset();
			logBuffer.add("sessionOptions", options.getSessionOptions());
			logger.logp(Level.FINE, logger.getName(), "RightNowSession.open", logBuffer.toString());
		}

		// Has to come before getLastChangeTime and the USE probe below, because both pass session
		// to the service.
		this.session = sessionFactory.getSoapMetadata(this, (RightNowSettings) settings);

		// Set SSL trust store
		RightNowSettings rightNowSettings = (RightNowSettings) settings;
		String trustStore = null;
		// A null or empty trust store option leaves the JVM property untouched.
		if ((trustStore = options.getTrustStore()) != null
				&& trustStore.length() != 0) {
			// One pair of surrounding double quotes is removed, so "\"/certs/store.jks\"" becomes
			// /certs/store.jks. A lone leading or trailing quote is kept.
			if (trustStore.startsWith("\"") && trustStore.endsWith("\"")) {
				trustStore = trustStore.substring(1, trustStore.length() - 1);
			}
			// System properties are process-wide. The trust store named here therefore applies to
			// every TLS connection the JVM opens later, not only to this connection.
			System.setProperty("javax.net.ssl.trustStore", trustStore);
		}
		String trustStorePassword = null;
		// Like the trust store path, this is set only when the option is non-empty, and it also
		// becomes process-wide.
		if ((trustStorePassword = options.getTrustStorePassword()) != null
				&& trustStorePassword.length() != 0) {
			System.setProperty("javax.net.ssl.trustStorePassword",
					trustStorePassword);
		}

		// The settings are updated only when the server value differs from the stored one, so an
		// unchanged server leaves the settings as they were.
		String lastChangeTime = getLastChangeTime();
		if (!lastChangeTime.equals(rightNowSettings.getMetadataLastChangeTime())) {
			rightNowSettings.updateMetadataLastChangeTime(lastChangeTime);
		}

		// To find whether the server supports the USE or not
		runCsvQuery("USE report;", false, true);
	}
	
	@Override
	public void close() throws AdapterException {
	}

	private static final int ZERO_VALUE = 0;
	private static final int ONE_VALUE = 1;
	private static final String CMD_QUERY_CSV = "QUERYCSV";
	private static final String CMD_GET_METADATA_FOR_CLASS = "GETMETADATAFORCLASS";
	private static final String CMD_QUERY_OBJECTS = "QUERYOBJECTS";
	private static final String CMD_RUN_ANALYTICS_REPORT = "RUNANALYTICSREPORT";
	private static final String CMD_GET_ANALYTICS_REPORT_FILTERS = "GETANALYTICSREPORTFILTERS";
	private static final String CMD_GET_ANALYTICS_REPORT_COLUMNS = "GETANALYTICSREPORTCOLUMNS";
	private static final String CMD_GET_VALUES_FOR_NAMED_ID_HIERARCHY = "GETVALUESFORNAMEDIDHIERARCHY";
	private static final String CMD_GET_VALUES_FOR_NAMED_ID = "GETVALUESFORNAMEDID";
	/**
	 * How many diagnostic commands getCommands appends after the reports. It has to equal the
	 * eight assignments made there: a smaller value overruns the array, and a larger one leaves
	 * null slots at the end.
	 */
	private static final int EXTRA_COMMAND_COUNT = 8;

	/**
	 * Values that getExecutionMode may return. executeQuery sends MODE_WRITE through queryCsv and
	 * any other value through queryObjects. MODE_DELETE is not compared in that choice.
	 */
	public static final int MODE_READ = ZERO_VALUE;
	public static final int MODE_WRITE = ONE_VALUE;
	public static final int MODE_DELETE = 2;

	/**
	 * Field name and enum type name of the action object that addActionParam attaches to joined
	 * writes.
	 */
	private static final String ACTION_PARAM_NAME = "action";
	private static final String ACTION_ENUM_NAME = "ActionEnum";
	/**
	 * Used when the fetch size property is zero, and by applyFetchSize when the server limit is
	 * still -1 (unknown).
	 */
	static final int DEFAULT_FETCH_SIZE = 10000;
	private static final String LIST_SEPARATOR = ",";
	/**
	 * Starts at 0. runCsvQuery sets it to 1 whenever a call passes checkMode true, and to 2 when
	 * the server rejects DESCRIBE.
	 */
	private int syntaxLevel = ZERO_VALUE;

	public int getSyntaxLevel() {
	    return syntaxLevel;
	}
	
	/**
	 * Shared zero-length array used as the initial byteBuffer. getBytes replaces the field, never
	 * this array.
	 */
	static final byte[] EMPTY_BYTES = new byte[ZERO_VALUE];

	private static String REVISION = "$Revision: #33 $";

	@Override
	public AdapterRoot getSessionFactory() {
		return sessionFactory;
	}

	@Override
	public RightNowSession getProperties() {
		return options;
	}

	@Override
	public RowReader executeQuery(QueryNode query, long changedSince, boolean trace) throws AdapterException {

		if (this.session == null)
			throw errors.notOpenError();

		// converts the query tree into a SELECT statement
		RightNowQueryOptions options = buildSelectStatement(query, changedSince, trace);

		// adds LIMIT and OFFSET clauses
		String roql = addLimitOffset(options.roql, fetchSize, ZERO_VALUE);

		// if the query is too long, error.
		int len = options.roql.length();
		// The cap is checked on the statement without its LIMIT/OFFSET tail, with 100 characters
		// added for the tail. A 499,950-character statement becomes 500,050 and is rejected before
		// any service call.
		len += 100;
		if (len > 500000) {
			logger.finer("ROQL TOO LONG. LENGTH: " + options.roql.length() + " ROQL: " + options.roql);
			throw errors.roqlTooLongError(500000);
		}

		// Chooses between the CSV path and the object path. getExecutionMode returns MODE_WRITE,
		// so results come from queryCsv and are paged through a QueryResultReader.
		int queryMode = getExecutionMode(query, changedSince, trace);
		if (queryMode == MODE_WRITE) {
			CsvTables tables = queryCsv(roql);
			QueryResultReader result = new QueryResultReader(this, query, options);
			result.loadPage(tables);
			return result;
		}
		// Object path: the QueryResult list is handed to a RightNowResultSet instead of CSV
		// tables.
		List<QueryResult> results = queryObjects(roql);
		RightNowResultSet resultSet = new RightNowResultSet(this, query, options);
		resultSet.setRows(results);
		return resultSet;
	}

	/**
	 * Plain CSV query: syntaxLevel is left alone and the current USE target prefix is added.
	 */
	public CsvTables queryCsv(String roql) throws AdapterException {
		return runCsvQuery(roql, false, false);
	}

	/**
	 * checkMode true also sets syntaxLevel to 1 before the query runs.
	 */
	public CsvTables queryCsv(String roql, boolean checkMode)
			throws AdapterException {
		return runCsvQuery(roql, checkMode, false);
	}

	/**
	 * Runs ROQL through the CSV fetcher with the shared retry rules and returns the fetched
	 * tables. mockUse true sends roql without the USE prefix; open relies on this to probe the
	 * server. Two syntax errors are special-cased: a rejected USE either drops the prefix or
	 * refuses the site, and a rejected DESCRIBE sets syntaxLevel to 2.
	 */
	public CsvTables runCsvQuery(String roql, boolean checkMode, boolean mockUse)
		throws AdapterException {

		int retryCount = ZERO_VALUE;

		if (checkMode) {
			this.syntaxLevel = ONE_VALUE;
		}

		ensureDriverLoaded();
		boolean isLoggable = logger.isLoggable(Level.FINE);

		String qualifiedRoql = "";		
		QueryDatabaseOption queryDatabaseOption = options.getQueryDatabaseOption();
		// With a target whose label is X, "SELECT 1" goes out as "USE X; SELECT 1". With NONE, or
		// with mockUse, the text is sent as given.
		if (queryDatabaseOption != QueryDatabaseOption.NONE && !mockUse) {
			qualifiedRoql += "USE ";
		    qualifiedRoql += queryDatabaseOption.getLabel();
		    qualifiedRoql += "; ";
		}
		qualifiedRoql += roql;

		if (isLoggable)
			logCallStart("queryCSV", "roql", qualifiedRoql);

		CsvTables result = null;
		boolean isValidExecution = false;
		// Each pass assumes success. A handled error clears isValidExecution and bumps retryCount.
		// With a retry count option of 2, failover codes allow calls at retryCount 0, 1, 2 and 3
		// (four in all), while timeouts allow three calls, because the timeout test uses a strict
		// less-than.
		while (!isValidExecution) {
		    isValidExecution = true;
			try {
				result = CsvQueryFetcher.instance.queryCsv(this.session, this,
						qualifiedRoql, this.fetchSize, delimiter);
				// A retry notice is logged only when a retry finally succeeds, and it carries the
				// number of retries that were needed.
				if (retryCount > ZERO_VALUE) {
					logError(errors.retryNotice(retryCount));
				}
			} catch (AdapterException adapterException) {
				String sqlState = adapterException.getSqlState();
				int vendorId = adapterException.getErrorCode();

				// HYT00 is the SQLSTATE class for a timeout. It is retried at once, without a
				// pause.
				boolean isTimeout = sqlState.equals("HYT00");
				// Codes that RightNowError.isSpecialErrorCode accepts count as failover. The first
				// one logs a failover notice, and each one waits ten seconds before the next call.
				if (RightNowError.isSpecialErrorCode(vendorId)
						&& retryCount <= options.getRetryCount()) {
					logger.config("Attempting failover retry. Retry count: "
							+ retryCount);
					if (retryCount == ZERO_VALUE) {
						logError(errors.failoverRetryNotice());
					}
					try {
						// An InterruptedException ends the pause early, and the loop still
						// retries.
						Thread.sleep((long) 10 * 1000);
					} catch (InterruptedException e1) {
					}
					isValidExecution = false;
				} else if (isTimeout && retryCount < options.getRetryCount()) {
					logger.config("Detected timeout. Retrying operation.  Retry count: "
							+ retryCount);
					isValidExecution = false;
				} else if (sqlState.equals("HY000") 
						&& vendorId == RightNowError.soapFaultDetailCode
						&& adapterException.getMessage().equalsIgnoreCase(
								"near \"USE\": syntax error"))
				{			
					// The server rejected the USE prefix. With getEnablePreFeb2014Sites() on, the
					// target is switched to NONE through setUseTarget, so later statements go out
					// without a prefix. Otherwise the connection is refused with
					// unsupportedSiteError.
					if (options.getEnablePreFeb2014Sites()) {
						logger.config("Disabling USE statement (not supported for older databases)");
						setUseTarget(QueryDatabaseOption.NONE.getLabel());
						// The prefix is also dropped from this retry itself, because setUseTarget
						// only changes what later calls build.
						qualifiedRoql = roql;
						isValidExecution = false;
					} else {
						logger.config("This site does not support the USE command.  Connection failed.");
						throw errors.unsupportedSiteError();
					}
				} else if (sqlState.equals("HY000")
						&& vendorId == RightNowError.soapFaultDetailCode
						&& adapterException.getMessage().equalsIgnoreCase(
								"near \"DESCRIBE\": syntax error")) {
					logger.config("Disabling DESCRIBE statement (not supported for older databases)");
					// Records that the server lacks DESCRIBE so callers can check getSyntaxLevel.
					// The error itself still reaches the caller.
					this.syntaxLevel = 2;
					throw adapterException;
				} else {
					throw adapterException;
				}
				// Reached only when one of the branches above chose to retry. Every other path has
				// already thrown.
				retryCount++;
			}
		}
		if (isLoggable)
			logCallEnd("queryCSV");

		return result;
	}

	private final List<QueryResult> queryObjects(String roql)
	    throws AdapterException {
		int retryCount = ZERO_VALUE;

		boolean isValidExecution = false;
		List<QueryResult> results = null;
		boolean isLoggable = logger.isLoggable(Level.FINE);
		if (isLoggable)
		    logCallStart("queryObjects", "roql", roql);
	  
		do {
			isValidExecution = true;
			try {
			    results = (ObjectQueryFetcher.instance.queryObjects(session,
						this, roql, fetchSize));
				// A fault carried in the first QueryResult is raised inside the try, so it is
				// retried or rethrown under the same rules as a transport error. An empty list
				// carries no fault.
				SoapFault fault = results.size() > 0 ? results.get(0).getFault()
						: null;

				if (fault != null) {
					throw this.errors.soapDataError(fault);
				}
				if (retryCount > ZERO_VALUE) {
					logError(errors.retryNotice(retryCount));
				}
			} catch (AdapterException adapterException) {
				String sqlState = adapterException.getSqlState();
				int vendorId = adapterException.getErrorCode();
				boolean isTimeout = sqlState.equals("HYT00");
				if (RightNowError.isSpecialErrorCode(vendorId)
						&& retryCount <= options.getRetryCount()) {
					logger.config("Attempting failover retry. Retry count: "
							+ retryCount);

					if (retryCount == ZERO_VALUE) {
						logError(errors.failoverRetryNotice());
					}
					try {
						Thread.sleep((long) 10 * 1000);
					} catch (InterruptedException e2) {
					}
					isValidExecution = false;
				} else if (isTimeout && retryCount < options.getRetryCount()) {
					logger.config("Detected timeout. Retrying operation.  Retry count: "
									+ retryCount);
					isValidExecution = false;
				} else {
					throw adapterException;
				}
				retryCount++;
			}
		} while (!isValidExecution);
		if (isLoggable)
		    logCallEnd("queryObjects");

		return results;
	}

	@Override
	public boolean isSimpleQuery(QueryNode query) throws AdapterException {
		// A query with more than one child query is never simple.
		if (query.getChildCount() > 1)
			return false;
		// Every requested column's metadata item must be a RightNowMetaDataAttribute, or the cast
		// below fails.
		MetaDataColumn[] requestColumns = query.getRequest().getColumns();
		boolean isIdPropertyQualifed = false;
		// Simple means at most one child query, exactly one requested column, and both that column
		// and the query's first column are ID properties.
		if (requestColumns.length == 1
				&& ((RightNowMetaDataAttribute) requestColumns[0].getMetaDataItem())
						.isIdProperty()) {
			isIdPropertyQualifed = ((RightNowMetaDataAttribute) query.getColumn(0)
					.getMetaDataItem()).isIdProperty();
		} else {
			return false;
		}

		if (isIdPropertyQualifed)
			return true;
		else
			return false;
	}

	private final RightNowQueryOptions buildSelectStatement(QueryNode query,
			long changedSince, boolean trace) throws AdapterException {
		RightNowQueryOptions options = new RightNowQueryOptions();

		RightNowMetaDataClass mdClass = (RightNowMetaDataClass) query
				.getRequest().getMetaData();

		// Classes without a primary object are selected from under their own name.
		String primaryObject = mdClass.getPrimaryObject();
		if (primaryObject == null) {
			primaryObject = mdClass.getName();
		}
		StringBuilder sql = new StringBuilder();
		WhereClauseBuilder whereClause = new WhereClauseBuilder(this);
		boolean isFirst = true;
		sql.append("SELECT ");
		int columnIndex = ZERO_VALUE;

		// generate columns
		final int columnCount = query.getColumnCount();
		// Columns are emitted in the query's order, so columnIndex equals the select-list position
		// used by the time indexes.
		for (columnIndex = 0; columnIndex < columnCount; ++columnIndex) {
			if (!isFirst)
				sql.append(", ");
			isFirst = false;
			final RightNowMetaDataAttribute attribute = ((RightNowMetaDataAttribute) query
					.getColumn(columnIndex).getMetaDataItem());

			// A Data column with SQL type 0 is selected as the ID of the class's first-level
			// object; see appendIdColumn.
			if (isDataColumn(attribute)) {
				appendIdColumn(sql, attribute);
			} else {
				String fieldName = attribute.getName();
				// Unqualified names get the class name as prefix with '$' turned into '.', so
				// field F of class A$B becomes A.B.F.
				if (!attribute.isQualified()) {
					sql.append(mdClass.getName().replace('$', '.'));
					sql.append('.');
				}
				sql.append(fieldName);
				if (fieldName.equals("CreatedTime")) {
					// options.createdTimeIndex and options.updatedTimeIndex hold the select-list positions of
					// CreatedTime and UpdatedTime. For example, "SELECT X.ID, X.UpdatedTime" sets
					// updatedTimeIndex to 1.
					options.createdTimeIndex = columnIndex;
				} else if (fieldName.equals("UpdatedTime")) {
					options.updatedTimeIndex = columnIndex;
				}
			}
		}
	
		// UpdatedTime is appended when the caller asks for it and no selected column was named
		// UpdatedTime (updatedTimeIndex still -1). Its position is columnCount, for example 3 in a 3-column
		// query.
		if (query.addUpdatedTime && options.updatedTimeIndex == -1) {
			// After the loop columnIndex equals columnCount, so the appended UpdatedTime sits just
			// after the last requested column.
			sql.append(", UpdatedTime");
			options.updatedTimeIndex = columnIndex;
		}
		// Nested columns follow the main columns, and child-query columns come after them; see
		// appendNestedColumns and appendAllColumns.
		final int nestedCount = query.getNestedCount();
		for (int index = 0; index < nestedCount; ++index) {
			appendNestedColumns(query.getNested(index), sql, "");
		}	
		for (int index = 0; index < query.getChildCount(); ++index) {
			appendAllColumns(sql, query.getChild(index));
		}		
		// Marks the end of the select list, just before FROM. The ORDER BY step inserts extra
		// select columns here and moves the marker forward.
		int columnMarker = sql.length();
		
		sql.append(" FROM ");
		sql.append(primaryObject.replace('$', '.'));
	
		Clause filter = query.getFilter();
		boolean isCondtionUsed = false;
	
		// changedSince is in milliseconds. Zero means no lower bound on UpdatedTime.
		if (changedSince != ZERO_VALUE) {
			sql.append(" WHERE UpdatedTime >= ");
			String time = DateTimeHandler.formatTimestamp(changedSince);
			sql.append("'" + time + "'");
			isCondtionUsed = true;
		}
	
		// For classes spanning several objects, only pull records whose selectable columns are not null
		if (mdClass.hasMultipleClasses()) {
			Set<MetaDataColumn> columns = new LinkedHashSet<MetaDataColumn>();

			// Include the request columns when the class path has more than one class
			if (mdClass.getClassNames().size() > 1) {
				columns.addAll(Arrays.asList(query.getRequest().getColumns()));			
			}
			
			columns.addAll(getSelectableColumns(query.getRequest()));

			int size = columns.size();

			// When no column in the set qualifies, buildColumnFilter returns null and no clause is
			// added.
			if (size > 0) {
				Clause classFilter = buildColumnFilter(columns
						.toArray(new MetaDataColumn[size]));

				if (classFilter != null) {
					// The first condition opens with WHERE, and later ones are wrapped as " AND
					// (...)". A change bound plus a not-null filter gives "WHERE UpdatedTime >=
					// '...' AND (X IS NOT NULL ...)".
					if (isCondtionUsed) {
						sql.append(" AND (");
					} else {
						sql.append(" WHERE ");
					}
					// The same WhereClauseBuilder serves both the class filter and the query
					// filter, so it is reset before each use.
					whereClause.reset();
					sql.append(whereClause.toSql(classFilter));
					if (isCondtionUsed) {
						sql.append(")");
					}
					isCondtionUsed = true;
				}

			}
		}
	
		// Trace queries leave the caller's filter out.
		if (!trace && filter != null) {
			if (isCondtionUsed) {
				sql.append(" AND (");
			} else {
				sql.append(" WHERE ");
			}
			whereClause.reset();
			sql.append(whereClause.toSql(filter));
			if (isCondtionUsed) {
				sql.append(")");
			}
			isCondtionUsed = true;
		}
	
		// Order by the request's columns; columns missing from the select list are inserted into it
		if (this.options.isPagingWithOrderById() && 
			    sql.indexOf("FROM SystemInformation") == -1 &&
			    sql.indexOf("FROM DeletedRecordInformation") == -1) {                                            
	                 
			MetaDataRequest request = query.getRequest();
			MetaDataColumn[] columns = request.getColumns();
			String schemaName;

			sql.append(" ORDER BY ");
			for (int i = 0; i < columns.length; i++) {
				// ORDER BY uses 1-based select-list positions. indexOfColumn returns -1 for a
				// column that is not selected, which turns newIndex into 0.
				int newIndex = query.indexOfColumn(columns[i]) + 1;

				// The column is not in the select list, so insert it
				if (newIndex == 0) {
				// Fully qualified name
				if (request.getSchema() == null) {
				schemaName = new String(request.getTableName() + "." + columns[i].getName());
				} else { 
				schemaName = new String(request.getSchema() + "." + request.getTableName() + "." + columns[i].getName());
				}
				// Insert the column reference and move the position of the insert
				sql.insert(columnMarker, ", " + schemaName);
				columnMarker += schemaName.length() + 2;
				// The inserted column is given position columns.length + 1.
				newIndex = columns.length + 1;
				}
	                 
				// Append the column
				if (i == 0) {
				sql.append(String.valueOf(newIndex));
				} else {
				sql.append(", " + String.valueOf(newIndex));
				}
			}
		}
	    
		options.roql = sql.toString();
		return options;
	}

	/**
	 * Appends LIMIT limit, then OFFSET offset. For example, ("SELECT X FROM Y", 10000, 0) gives
	 * "SELECT X FROM Y LIMIT 10000 OFFSET 0".
	 */
	final String addLimitOffset(String roql, int limit, int offset)
	    throws AdapterException {
	    StringBuilder addLimitOffset = new StringBuilder(roql);
	    addLimitOffset.append(" LIMIT "+ limit);
	    addLimitOffset.append(" OFFSET "+offset);
	    return addLimitOffset.toString();
	}
  
	
	/**
	 * Writes primaryObject.firstAttribute.ID. For primary object P whose first attribute name is
	 * A, it writes "P.A.ID". The class must have at least one attribute name.
	 */
	private final StringBuilder appendIdColumn(StringBuilder sql,
			RightNowMetaDataAttribute attribute) {
		RightNowMetaDataClass mdClass = (RightNowMetaDataClass) attribute
				.getMetaDataClass();

		String primaryObject = mdClass.getPrimaryObject();
		String firstLevelObject = mdClass.getAttributeNames().getFirst();

		sql.append(primaryObject);
		sql.append('.');
		sql.append(firstLevelObject);
		sql.append('.');
		sql.append("ID");
		return sql;
	}
	
	private final boolean isDataColumn(RightNowMetaDataAttribute attribute) {
	    // A Data attribute counts as a data column only when its SQL type is 0. Other Data
	    // attributes are selected under their own name.
	    return attribute.getName().equals("Data")
			&& attribute.getSqlType() == 0;
	}
	
	private final List<MetaDataColumn> getSelectableColumns(
			MetaDataRequest request) {
		final int size = request.getColumnCount();
		List<MetaDataColumn> result = new ArrayList<MetaDataColumn>(size);
		for (int i = 0; i < size; ++i) {
			MetaDataColumn column = request.getColumn(i);
			if (column.isReserved() == false
					&& !column.getName().equals("CREATEDTIME")
					&& !column.getName().equals("UPDATEDTIME"))
			{
				result.add(column);
			}
		}
		return result;
	}

  	/**
  	 * Builds IS NOT NULL tests for the columns with flag 32 set, chained to the left: A, B, C
  	 * become And(And(A, B), C). Returns null when no column has the flag.
  	 */
  	private final Clause buildColumnFilter(MetaDataColumn[] columns) {
		Clause result = null;
		for (int i = 0; i < columns.length; ++i) {
			MetaDataColumn column = columns[i];
			if (column.hasFlag(32)) {
				if (result == null) {
					result = new IsNotNullClause(
						new ColumnClause(column));
				} else {
					result = new AndClause(result, new IsNotNullClause(
					    new ColumnClause(column)));
				}

			}
		}
		return result;
	}

  	/**
  	 * Adds every column of a child query and of its children, each as ", alias.name", using the
  	 * alias of the child's class mapping.
  	 */
  	private final void appendAllColumns(StringBuilder sql, QueryNode node) {
		final ClassMapping clsMapping = node.getMetaDataNode().getMapping();
		final String alias = clsMapping.getAlias();
		final RightNowMetaDataClass clsMetaData = (RightNowMetaDataClass) clsMapping
				.getMetaData();
		final String className = clsMetaData.getName();
		for (int index = 0; index < node.getColumnCount(); ++index) {
			sql.append(", ");
			sql.append(alias);
			sql.append('.');
			final RightNowMetaDataAttribute column = (RightNowMetaDataAttribute) node
					.getColumn(index).getMetaDataItem();
			final String columnName = column.getName();
			if (clsMetaData.hasMultipleClasses()) {
				// In multi-class children the object ID property is read as alias.ID, with no
				// sub-object path.
				if (column.isObjectIdProperty()) {
					sql.append("ID");
				} else {
					// Drops the primary object name and one separator from the class name: class
					// P$X with primary object P gives X, so the column is read as alias.X.column.
					String found = className.substring(clsMetaData.getPrimaryObject()
							.length() + 1);
					sql.append(found);
					sql.append(".");
					// a Data column is read as its ID, as in the main select list
					sql.append(isDataColumn(column) ? "ID" : columnName);
				}
			} else {
				sql.append(columnName);
			}
		}
		for (int index = 0; index < node.getChildCount(); ++index) {
			appendAllColumns(sql, node.getChild(index));
		}
	}

  	/**
  	 * Adds nested columns under a dotted path built from the parent references. Parent A with
  	 * nested child B gives ", A.c" for A's columns and ", A.B.d" for B's columns.
  	 */
  	private final void appendNestedColumns(NestedQueryNode query, StringBuilder sql, String prefix)
	{
	    final RightNowAttributeRef parentRef = (RightNowAttributeRef) query.getQuery().getMetaDataNode();
		// An empty prefix marks the top level, so the first segment is written without a leading
		// dot.
		String name = prefix.length() > ZERO_VALUE ? prefix + "." + parentRef.getName() : parentRef.getName();

		for (int index = 0; index < query.getColumnCount(); ++index) {
			final RightNowMetaDataAttribute column = (RightNowMetaDataAttribute) query.getColumn(index).getMetaDataItem();
			sql.append(", ");
			sql.append(name);
			sql.append(".");
			sql.append(column.getName());
		}
		for (int index = 0; index < query.getNestedCount(); ++index) {
			appendNestedColumns(query.getNested(index), sql, name);
		}
	}

	private final int getExecutionMode(QueryNode query, long changedSince, boolean trace) {
	    // Queries always run through queryCSV
	    return MODE_WRITE; 
  	}
	  
	@Override
	public String toRoql(QueryNode node) throws AdapterException {
	    return buildSelectStatement(node, 0L, false).roql;
	}

	@Override
	public CommandResult executeCommand(MetaDataContainer command,
			MetaDataFieldBase[] columns, Object[] args)
			throws AdapterException {
		// A command is treated as a RightNowTable only with enabletestprocs=1. Otherwise every
		// command is cast to RightNowMetaDataTable.
		if (options.getEnableTestProcs() == ONE_VALUE && command instanceof RightNowTable) {
			return executeCommand((RightNowTable) command, columns, args);
		} // Fall-back to RightNowMetaDataTable
		// With test commands off, every command must be a RightNowMetaDataTable, or this cast
		// fails.
		return executeCommand((RightNowMetaDataTable) command, columns, args);
	}

	@Override
	public MetaDataContainer[] getCommands() throws AdapterException {
		
		if (this.session == null)
			throw errors.notOpenError();
		
		ArrayList<RightNowMetaDataTable> filterReports = listAnalyticsReports();
		int extraCmdCount = options.getEnableTestProcs() == ONE_VALUE 
		        ? EXTRA_COMMAND_COUNT : ZERO_VALUE;
		int reportCount = filterReports.size();
		MetaDataContainer[] commands = new MetaDataContainer[reportCount + extraCmdCount];
		// The array is larger than the list, so toArray fills the first reportCount slots and
		// writes null into the slot after them. The first extra command overwrites that slot.
		filterReports.toArray(commands);

		if (extraCmdCount > ZERO_VALUE) {
		    int index = reportCount;
		    // Each diagnostic command declares its parameters as RightNowColumn entries.
		    // executeCommand(RightNowTable, ...) reads args in the same order; RUNANALYTICSREPORT,
		    // for example, takes REPORT_ID as a Long and then four strings.
		    RightNowColumn[] nativeCommandText = new RightNowColumn[ONE_VALUE];
		    nativeCommandText[ZERO_VALUE] = 
		    		new RightNowColumn("NATIVE_COMMAND_TEXT", Types.VARCHAR);
		    commands[index++] = new RightNowTable(CMD_QUERY_CSV, nativeCommandText);

		    RightNowColumn[] getMetaDataForClassCols = new RightNowColumn[3];
		    getMetaDataForClassCols[0] = new RightNowColumn("CLASS_LIST", Types.VARCHAR);
		    getMetaDataForClassCols[1] = new RightNowColumn("QUALIFIED_CLASS_LIST", Types.VARCHAR);
		    getMetaDataForClassCols[2] = new RightNowColumn("META_DATA_LINK", Types.VARCHAR);
		    commands[index++] = new RightNowTable(CMD_GET_METADATA_FOR_CLASS, getMetaDataForClassCols);

		    RightNowColumn[] queryObjectsCols = new RightNowColumn[ONE_VALUE];
		    queryObjectsCols[ZERO_VALUE] = new RightNowColumn("NATIVE_COMMAND_TEXT", Types.VARCHAR);
		    commands[index++] = new RightNowTable(CMD_QUERY_OBJECTS, queryObjectsCols);

		    RightNowColumn[] runAnalyticsCols = new RightNowColumn[5];
		    runAnalyticsCols[0] = new RightNowColumn("REPORT_ID", Types.BIGINT);
		    runAnalyticsCols[1] = new RightNowColumn("FILTER_NAME", Types.VARCHAR);
		    runAnalyticsCols[2] = new RightNowColumn("OPERATOR", Types.VARCHAR);
		    runAnalyticsCols[3] = new RightNowColumn("FILTER_VALUE", Types.VARCHAR);
		    runAnalyticsCols[4] = new RightNowColumn("FILTER_DATA_TYPE", Types.VARCHAR);
		    commands[index++] = new RightNowTable(CMD_RUN_ANALYTICS_REPORT, runAnalyticsCols);

		    RightNowColumn[] getFiltersCols = new RightNowColumn[ONE_VALUE];
		    getFiltersCols[ZERO_VALUE] = new RightNowColumn("REPORT_ID", Types.BIGINT);
		    commands[index++] = new RightNowTable(CMD_GET_ANALYTICS_REPORT_FILTERS, getFiltersCols);
		    
		    RightNowColumn[] getAnalyticsCols = new RightNowColumn[ONE_VALUE];
		    getAnalyticsCols[ZERO_VALUE] = new RightNowColumn("REPORT_ID", Types.BIGINT);
		    commands[index++] = new RightNowTable(CMD_GET_ANALYTICS_REPORT_COLUMNS, getAnalyticsCols);
		    
		    RightNowColumn[] getValuesForNamedIDHier = new RightNowColumn[ONE_VALUE];
		    getValuesForNamedIDHier[ZERO_VALUE] = new RightNowColumn("NAMEDID_HIERARCHY_CHAIN", Types.VARCHAR);
		    commands[index++] = new RightNowTable(CMD_GET_VALUES_FOR_NAMED_ID_HIERARCHY, getValuesForNamedIDHier);
		    
		    RightNowColumn[] getValuesForNamedID = new RightNowColumn[2];
		    getValuesForNamedID[ZERO_VALUE] = new RightNowColumn("PACKAGE_NAME", Types.VARCHAR);
		    getValuesForNamedID[ONE_VALUE] = new RightNowColumn("NAMEDID_CHAIN", Types.VARCHAR);
		    commands[index++] = new RightNowTable(CMD_GET_VALUES_FOR_NAMED_ID, getValuesForNamedID);
		}
		return commands;
	}

	private final ArrayList<RightNowMetaDataTable> listAnalyticsReports()
			throws AdapterException {
		ArrayList<RightNowMetaDataTable> commands = new ArrayList<RightNowMetaDataTable>();
		CsvTables tables = queryCsv("SELECT AnalyticsReport.ID, AnalyticsReport.Name FROM AnalyticsReport");
		// Only the first result table is read. It holds the ID,Name rows of the query above.
		List<String> rows = (tables.getTables().get(ZERO_VALUE)).getRows();
		int reportCount = rows.size();
		for (int index = ZERO_VALUE; index < reportCount; ++index) {
		    String[] values = new String[2];
			char[] buffer = rows.get(index).toCharArray();
			RightNowValueHandler.splitCsvFields(buffer, ZERO_VALUE, buffer.length,
					values);
			// Spaces in the name become underscores, then "_" and the ID are appended and the
			// whole is upper-cased. ID 42 named "Open items" gives OPEN_ITEMS_42.
			String name = (values[ONE_VALUE].replace(' ', '_') + "_" + values[ZERO_VALUE])
					.toUpperCase();
			// A name that would start with a digit gets a RN_ prefix: "3 day" with ID 42 gives
			// RN_3_DAY_42.
			if (Character.isDigit(name.charAt(ZERO_VALUE))) {
				name = "RN_" + name;
			}
			RightNowMetaDataField[] columns = new RightNowMetaDataField[1];
			// Each report command takes one parameter, Filters.
			// executeCommand(RightNowMetaDataTable, ...) passes it on as the report's filter
			// string.
			columns[ZERO_VALUE] = new RightNowMetaDataField("Filters", -1);
			columns[ZERO_VALUE].setOrdinal(1048576);
			columns[ZERO_VALUE].setIndex(1048576);
			RightNowMetaDataTable table = new RightNowMetaDataTable(name, columns);
			// The ID must parse as a long. It is the report ID later passed to
			// AnalyticsReportRunner.
			table.setId(Long.parseLong(values[ZERO_VALUE]));
			commands.add(table);
		}
		return commands;
	}

	@Override
	public void releaseCommand(MetaDataContainer command)
			throws AdapterException {
	}
	
	private final void reportBatchCount(int rowCount)
	    throws AdapterException {
	    int batchCount = rowCount / 1000;
	    if (rowCount % 1000 > ZERO_VALUE) {
	      ++batchCount;
	    }
	    getStatement().setBatchLimit(batchCount);
	}

	@Override
	public int executeBatch(WriteBatch batch)
			throws AdapterException {
	    // Sends the batch in chunks of up to 1000 rows and returns the sum of the counts each
	    // chunk returns. 2500 rows go out as 1000, 1000 and 500 at offsets 0, 1000 and 2000.
	    int rowCount = batch.rows.length;
	    reportBatchCount(rowCount);
		int rowIndex = ZERO_VALUE;
		int result = ZERO_VALUE;
		// The do-while runs at least once, so an empty batch makes one pass with count 0, which
		// builds no records and returns 0 without a service call.
		do {
			final int count = Math.min(rowCount, 1000);
			if (logger.isLoggable(Level.FINEST)) {
				logBatchRows(batch, rowIndex, count);
			}
			switch (batch.operation) {
				// Operation codes: 1 is insert, 3 is update, 2 is delete. The same codes are used
				// in buildRecords, validateRow and addActionParam.
				case 1: // insert
				case 3: // update
					result += insertOrUpdateBatch(batch, rowIndex, count);
					break;
				case 2: // delete
					result += deleteBatch(batch, rowIndex, count);
					break;
				default:
					// Any other operation code is passed to ErrorFactory.checkCondition with a
					// false condition.
					ErrorFactory.checkCondition(false, "no expecting operation type");
			}
			rowIndex += count;
			rowCount -= count;
		} while (rowCount > ZERO_VALUE);
		return result;
	}

	private final int insertOrUpdateBatch(WriteBatch batch,
	    int offset, int count)
	    throws AdapterException {
	    // One-element array that buildRecords sets to true when the class spans several objects.
	    final boolean[] containsJoins = {false};
		final List<BaseObject> records = buildRecords(batch, offset,
				count, containsJoins);
		// Joined classes always go through update, because their rows are nested under an existing
		// parent object with an action field, even for inserts.
		final boolean isUpdate = batch.operation == 3
		    || containsJoins[ZERO_VALUE];
		return upsertRows(batch, records, offset, count, isUpdate);
	}
	
	private final int deleteBatch(WriteBatch batch, int offset, int count)
	    throws AdapterException {
	    final boolean[] containsJoins = {false};
		final List<BaseObject> records = buildRecords(batch, offset,
				count, containsJoins);
		final int result;
		if (containsJoins[ZERO_VALUE]) {
			result = upsertRows(batch, records, offset, count, true);
		} else {
			result = deleteRows(batch, records, offset, count);
		}
		return result;
	}

  	/**
  	 * Destroys the records under the shared retry rules, passing offset and count unchanged to
  	 * destroyObjects. An empty list returns 0 without a service call.
  	 */
  	final int deleteRows(WriteBatch batch, List<BaseObject> records, int offset, int count) throws AdapterException {
		boolean isLoggable = logger.isLoggable(Level.FINE);			
		int sz = records.size();
		if (isLoggable)
			logCallStart("delete", "rowCount", Integer.toString(sz));
		
		if (sz == ZERO_VALUE)      	  
			return ZERO_VALUE;
				
		int retryCount = ZERO_VALUE;
		int result = ZERO_VALUE;
		
		ObjectBatchWriter writer = new ObjectBatchWriter(session, this, batch, errors);
		boolean isSucceed = false;
        
		// isSucceed is set only after destroyObjects returns. A handled error leaves it false, so
		// the loop calls again with the same records, offset and count.
		do {
			try {
				result = writer.destroyObjects(records, offset, count);
				if (retryCount > ZERO_VALUE) {
					logError(errors.retryNotice(retryCount));
				}
				isSucceed = true;
			} 
			catch (AdapterException adapterException) {
				String sqlState = adapterException.getSqlState();
				int vendorId = adapterException.getErrorCode();
				boolean isTimeout = sqlState.equals("HYT00");
				if (RightNowError.isSpecialErrorCode(vendorId)
						&& retryCount <= options.getRetryCount()) {
					logger.config("Attempting failover retry. Retry count: "
							+ retryCount);
					if (retryCount == ZERO_VALUE) {
						logError(errors.failoverRetryNotice());
					}
	  				try {
	  					Thread.sleep((long) 10 * 1000);
	  				} catch (InterruptedException e) {
	  				}										
				} else if (isTimeout && retryCount < options.getRetryCount()) {
					logger.config("Detected timeout. Retrying operation.  Retry count: "
									+ retryCount);					
				} else {
					throw adapterException;
				}
				retryCount++;
			}
		} while (!isSucceed);
			
		if (isLoggable)
			logCallEnd("delete");
      		
		return result;
  	}

  	private final List<BaseObject> buildRecords(WriteBatch batch, int offset,
  	    int count,
  	    final boolean[] containsJoins) throws AdapterException {
        List<BaseObject> records = new ArrayList<BaseObject>(count);
		final MetaDataRequest request = batch.request;
	    final RightNowMetaDataClass container = (RightNowMetaDataClass)request.getMetaData();
		final MetaDataColumn[] columns = batch.columns;
		final int columnCount = columns.length;
		for (int i = ZERO_VALUE; i < count; ++i) {
		    final Object[] row = batch.rows[i + offset];
			final QualifiedTypeName superType = new QualifiedTypeName();
			// Throws for the first row that breaks the class's create, update or destroy rules.
			validateRow(batch, row);

			final String namespace = container.getNamespace();
			final boolean isCustom = RightNowDatabaseMetaData.isCustomNamespace(namespace);
			// The object type is the primary object without its namespace. The namespace is kept
			// as a separate field only for custom namespaces.
			superType.setTypeName(RightNowDatabaseMetaData.stripNamespace(container.getPrimaryObject()));
			if (isCustom) {
				superType.setNamespace(namespace);
			}

			final GenericObject root = new GenericObject();
			root.setObjectType(superType);
			// Joined classes build a nested path of objects; see buildObjectRequest.
			if (container.hasMultipleClasses()) {
				containsJoins[ZERO_VALUE] = true;
				buildObjectRequest(root, container, columns, row, batch.operation);
			} else {
				for (int xcolumn = ZERO_VALUE; xcolumn < columnCount;
				    ++xcolumn) {
					// The key column never becomes a field. For updates and deletes it is used
					// only as the object ID below.
					if (xcolumn == batch.keyIndexes[ZERO_VALUE]) {
						continue;
					}
					final RightNowMetaDataAttribute attribute = (RightNowMetaDataAttribute)
					    columns[xcolumn].getMetaDataItem();
					addFieldValue(null, root, attribute, row[xcolumn]);
				}
				if (batch.operation == 3
					|| batch.operation == 2) {
					// The key value must be a Long, or the cast fails.
					root.setId((Long) row[batch.keyIndexes[ZERO_VALUE]]);
				}
			}
			records.add(root);
		}
		return records;
	}
	
	/**
	 * Verifies that the operation is allowed on the class, that required
	 * columns are present and that columns which are not allowed are absent.
	 */
	private final void validateRow(WriteBatch batch, Object[] row)
	    throws AdapterException {
		MetaDataRequest request = batch.request;
        MetaDataColumn[] columns = batch.columns;
        RightNowMetaDataClass clsMetaData = (RightNowMetaDataClass)request.getMetaData();
		final int sz = clsMetaData.getItemCount();
		
		// The class-level permission for the operation is checked first. An unknown operation code
		// skips this check.
		switch (batch.operation) {
			case 1:
				if(!clsMetaData.isCreatable())
	        		 throw errors.objectNotAllowedError(clsMetaData.getName(), "INSERT");
	        	break;
			case 2:
				if(!clsMetaData.isDeletable())
	        		 throw errors.objectNotAllowedError(clsMetaData.getName(), "DELETE");
	        	break;
			case 3:
				if(!clsMetaData.isUpdatable())
	        		 throw errors.objectNotAllowedError(clsMetaData.getName(), "UPDATE");
	        	break;
		}
		String namedIdClass = null;
		
		boolean isIdFound = false;
		// Checks every attribute of the class against the usage the metadata declares for this
		// operation, not only the columns the batch supplies.
		for (int xxattr = ZERO_VALUE; xxattr < sz; ++xxattr) {
			final RightNowMetaDataAttribute attribute = (RightNowMetaDataAttribute) clsMetaData
					.getItem(xxattr);
			Requirement requiredFlag;
			String operation;
			switch (batch.operation) {
				case 1:
					requiredFlag = attribute.getCreateUsage();
					operation = "INSERT";
					break;
				case 2:
					requiredFlag = attribute.getDestroyUsage();
					operation = "DELETE";
					break;
				case 3:
					requiredFlag = attribute.getUpdateUsage();
					operation = "UPDATE";
					break;
				default:
					requiredFlag = Requirement.IGNORED;
					operation = "UNKNOWN";
			}
			if (requiredFlag == Requirement.REQUIRED) {
	    		  String path = attribute.getName();
	    		  
	    		  // NamedId field has multiple attributes, each of them are REQUIRED
	    		  if(namedIdClass == null && !attribute.getClassNames().isEmpty()){	    			  
	    			  String fieldClass = attribute.getClassNames().getLast();	    	  
	    			  if(ColumnTypeTable.isNamedIdClass(fieldClass)){	    				  
	    				  		// The prefix is the path up to its last dot: "A.B.ID" gives "A.B".
	    				  		// The path must contain a dot.
	    				  		namedIdClass = path.substring(ZERO_VALUE, path.lastIndexOf('.'));
	    			  }
	    		  } 	    		  	    
	    		  MetaDataColumn requiredColumn = findColumnByName(columns, path);
				  if(requiredColumn == null){
					  // Required NamedId parts may be missing one by one, but the check after the
					  // loop requires at least one of them to be present.
					  if(namedIdClass != null && path.startsWith(namedIdClass)) {
						  // Value missing for the NamedId field - ignore it and raise an
						  // exception if we don't find an "id" column later.
					  } else {
						  throw errors.missingColumnError(attribute.getName());
					  }
				  } else if(namedIdClass != null && path.startsWith(namedIdClass)) {
					  // A column of the NamedId field was found.
					  isIdFound = true;
				  }
			  
			} else if (requiredFlag == Requirement.NOT_ALLOWED) {
				// exclude the key column
			    MetaDataColumn column = findColumnByName(columns, attribute.getName());
				// A supplied NOT_ALLOWED column fails the row unless its name equals the
				// database's key column name. The key column is always present for updates and
				// deletes.
				if (column != null && 
				    column.getName().equals(((RightNowDatabaseMetaData) clsMetaData.getDatabaseMetaData()).getKeyColumnName()) == false) {
					    throw errors.columnNotAllowedError(attribute.getName(), operation);
				}
			}
		  }
		  
		  // The missing-column error names the NamedId prefix followed by ".ID", for example
		  // "A.B.ID".
		  if(namedIdClass != null && !isIdFound) 
			  throw errors.missingColumnError(namedIdClass + "." + "ID");
	}
	

	/**
	 * Returns the first column whose metadata item name equals name exactly, case-sensitive, or
	 * null.
	 */
	private final MetaDataColumn findColumnByName(MetaDataColumn[] columns, String name){
	    for(MetaDataColumn column : columns) {
	    		if(column.getMetaDataItem().getName().equals(name))
	    			return column;
	    	}
	    return null;
	}
	
    private final void buildObjectRequest(GenericObject root,
			RightNowMetaDataClass container, MetaDataColumn[] columns,
			Object[] row, int operation) throws AdapterException {
        List<String> fullClassPath = container.getClassNames();
        List<String> fullAttributePath = container.getAttributeNames();
        int attributeCount = fullAttributePath.size();
        GenericObject node = root;
    
        for (int i = ZERO_VALUE; i < attributeCount; i++) {
            // The class path starts with the primary class, so skip it
            String qualifiedField = fullClassPath.get(i + 1);
            String field = fullAttributePath.get(i);
            
            // Create the generic node for the field to put the nested
            // object into.
            GenericField objField = new GenericField();
            DataValue value = new DataValue(DataType.OBJECT);
            objField.setDataValue(value);
            objField.setName(field);
            node.getFields().add(objField);
    
            GenericObject fieldValue = new GenericObject(); 
            QualifiedTypeName fieldObjectTypeName = new QualifiedTypeName();
            fieldObjectTypeName.setTypeName(qualifiedField);
          
            fieldValue.setObjectType(fieldObjectTypeName);
    
            // Fields whose names end in "List", and FileAttachments on custom classes, hold the
            // object inside an OBJECT_LIST value. Other fields hold it directly as an OBJECT.
            if (field.endsWith("List")
                || (container.isCustom() && field.equals("FileAttachments"))) {
                objField.setDataType(DataType.OBJECT_LIST);
                value.getValues().add(fieldValue);
                value.setKind(DataType.OBJECT_LIST);
            } else {
                objField.setDataType(DataType.OBJECT);
                value.setValue(fieldValue);
            }
          
            // The next level is built inside the object just created. With attributes [AList, B]
            // and classes [P, C1, C2], the root P holds AList (a list with one C1), and that C1
            // holds B (a C2).
            node = fieldValue;
        }
        int count = columns.length;
    
        // Columns go to the deepest object, in the order given, with the key column included. The
        // root is passed along so that object-ID columns set the root's ID instead.
        for (int i = ZERO_VALUE; i < count; ++i) {
            addFieldValue(root, node,
            	(RightNowMetaDataAttribute) columns[i].getMetaDataItem(),
            	row[i]);
        }
        addActionParam(node, operation);
    }

	/**
	 * Adds a field named "action" whose value is an ActionEnum object with one string field: "add"
	 * for 1, "remove" for 2, "update" for 3 and "none" for any other code.
	 */
	private final void addActionParam(GenericObject node, int operation)
	{
	    GenericField objField = new GenericField();
	    objField.setDataType(DataType.OBJECT);
	    objField.setName(ACTION_PARAM_NAME);
		final DataValue dataValue = new DataValue(DataType.OBJECT);
		final GenericObject actionObject = new GenericObject();
		final QualifiedTypeName typeName = new QualifiedTypeName();
		typeName.setTypeName(ACTION_ENUM_NAME);
		actionObject.setObjectType(typeName);
		GenericField actionField = new GenericField();
		actionField.setName(ACTION_ENUM_NAME);
		actionField.setDataType(DataType.STRING);
		final DataValue actionValue = new DataValue(DataType.STRING);
		switch (operation) {
			case 1:
				actionValue.setValue("add");
				break;
			case 2:
				actionValue.setValue("remove");
				break;
			case 3:
				actionValue.setValue("update");
			break;
			default:
				actionValue.setValue("none");
		}
		actionField.setDataValue(actionValue);
		actionObject.getFields().add(actionField);
		dataValue.setValue(actionObject);
		objField.setDataValue(dataValue);
		node.getFields().add(objField);
	}

	private final void addFieldValue(GenericObject root, GenericObject node,
			RightNowMetaDataAttribute attribute, Object value) throws AdapterException {
		int sqlType = attribute.getSqlType();

			// Only buildObjectRequest passes a root. buildRecords passes null, so for flat classes
			// ID properties are written as ordinary fields.
			if (root != null && attribute.isObjectIdProperty()) {
			root.setId((Long)value);
			return;
			} else if (value == null && attribute.getAttributeIndex() != -1) {
			return;
			}

			RightNowMetaDataClass clsMetaData = (RightNowMetaDataClass)attribute.getMetaDataClass();
			int clsPrefixCount = clsMetaData.getClassNames().size();
			int attPrefixCount = clsMetaData.getAttributeNames().size();

		    List<String> classNames = attribute.getClassNames();
		    // Strips the prefix shared with the owning class, so that paths are relative to the
		    // deepest node buildObjectRequest created. With class names [P, C] and attribute names
		    // [A], an attribute with classes [P, C, D] and names [A, F, G] keeps [C, D] and [F,
		    // G].
		    if(clsPrefixCount > 1)
		    	classNames = classNames.subList(clsPrefixCount - 1, classNames.size());

		    List<String> attributeNames = attribute.getAttributeNames();
		    if(attPrefixCount > 0)
			attributeNames = attributeNames.subList(attPrefixCount, attributeNames.size());
	      
		    String fieldName;
		    DataType fieldType;
		    DataValue fieldData;
		    GenericObject nestedNode;
	      
		    if (!classNames.isEmpty()
		            && ColumnTypeTable.isNamedIdClass(classNames.get(classNames.size() - 1))) {
	
		    	String classToUpsert = classNames.get(classNames.size() - 1);
		    	// The NamedId field is the second-to-last path segment, and the last segment is
		    	// the ID or name part. For names [X, ID], fieldIndex is 0 and the field is X.
		    	int fieldIndex = attributeNames.size()-2; //start of field paths.
		    	fieldName = attributeNames.get(fieldIndex);
		    	fieldType = ColumnTypeTable.toDataType(ColumnTypeTable.getSqlTypeCode(classToUpsert));
		    	nestedNode = ensureNestedObject(node, attribute, 0, fieldIndex);
	  
		   	  	// Reusing an existing field lets the ID column and the name column of one NamedId
		   	  	// fill the same NamedReference.
		   	  	GenericField existingField = findFieldByName(nestedNode, fieldName);
	  
		   	  	if (existingField != null) {
		   	  		fieldData = existingField.getDataValue();	  
		   	  	} else {
	            	fieldData = new DataValue(DataType.NAMED_ID);
	            	fieldData.setValue(new NamedReference());
	            }
	  
	            // A Long value sets the reference's ID. Any other value must be a String and sets
	            // its name.
	            if (value instanceof Long) {
	            	((NamedReference) fieldData.getValue()).setId((Long) value);
	            } else {
	            	((NamedReference) fieldData.getValue()).setName((String) value);
	            }
	  
	            if (existingField != null) {
	            	// The existing NamedId field was updated in place
	            	return;
	            }
	          } else {
	    	  	// Ordinary attributes get objects for every path segment except the last, and the
	    	  	// last segment names the field.
	    	  	nestedNode = ensureNestedObject(node, attribute, ZERO_VALUE,
	    	  	    attributeNames.size() - 1);
	    	  	fieldName = attributeNames
	    				.get(attributeNames.size() - 1);
	    	  	fieldType = ColumnTypeTable.toDataType(sqlType);
	    	  	// A null value gives a null DataValue, so the field is still added without a
	    	  	// value. This happens only for attributes whose attribute index is -1.
	    	  	fieldData = newValueNode(fieldType, value);
	          }
	      
	          GenericField newField = new GenericField();
	          newField.setName(fieldName);
	          newField.setDataType(fieldType);
	          newField.setDataValue(fieldData);
	          nestedNode.getFields().add(newField);
    }

  	private final GenericObject ensureNestedObject(GenericObject parentObject,
			RightNowMetaDataAttribute attribute, int attributeIndex,
			int end) {
		// Attributes with no class names stay on the parent at every depth.
		if (attribute.getClassNames().isEmpty() || attributeIndex == end) {
			return parentObject;
		}
		final List<GenericField> fields = parentObject.getFields();
		final int fieldsCount = fields.size();
		final LinkedList<String> attributePathNames = attribute
				.getAttributeNames();
		for (int index = ZERO_VALUE; index < fieldsCount; ++index) {
			GenericField field = fields.get(index);
			String attributePathName = attributePathNames.get(attributeIndex);
			// A field of the same name at this level is reused and the walk goes on inside it, so
			// columns sharing segments land in the same nested objects.
			if (attributePathName.equals(field.getName())) {
				return ensureNestedObject((GenericObject) field.getDataValue().getValue(), attribute,
						attributeIndex + 1, end);
			}
		}
		final GenericField field = new GenericField();
		
		field.setDataType(DataType.OBJECT);
		final String attributePathNode = attributePathNames
				.get(attributeIndex);
		field.setName(attributePathNode);
		final DataValue value = new DataValue();
		GenericObject node = new GenericObject();
		QualifiedTypeName typeName = new QualifiedTypeName();
		// The new object's type is the class one step deeper than the segment, because class names
		// begin with the enclosing class.
		final String className = attribute.getClassNames()
				.get(attributeIndex + 1);
		typeName.setTypeName(className);
		node.setObjectType(typeName);
		value.setValue(node);
		field.setDataValue(value);
		parentObject.getFields().add(field);
		return ensureNestedObject(node, attribute, attributeIndex + 1,
				end);
	}

	/**
	 * Returns the first field of parent with this exact name, or null.
	 */
	private final GenericField findFieldByName(GenericObject parent, String name)
	{
		final List<GenericField> fields = parent.getFields();
		final int sz = fields.size();
		for (int i = ZERO_VALUE; i < sz; ++i) {
			final GenericField field = fields.get(i);
			if (name.equals(field.getName())) {
				return field;
			}
		}
		return null;
	}

  	/**
  	 * Converts to a UTC XML calendar. Values with any nanoseconds are refused, and so are values
  	 * earlier than 86,400,000 ms (one day) after the epoch, that is before 1970-01-02T00:00Z.
  	 */
  	private final XMLGregorianCalendar toXmlCalendar(Timestamp value)
	    throws AdapterException {
	    int nanos = value.getNanos();
	    if (nanos != ZERO_VALUE) {
	    	throw AdapterImpl.nanosNotSupportedError();
	    }

		if (value.getTime() < 86400000L) {
			throw errors.datetimeOverflowError(value.toString());
		}
		DatatypeFactory dataFactory;
		try {
			// A new DatatypeFactory is built on every call. A configuration failure surfaces as an
			// unchecked RuntimeException carrying the same message.
			dataFactory = DatatypeFactory.newInstance();
		} catch (DatatypeConfigurationException error) {
			throw new RuntimeException(error.getMessage());
		}
		GregorianCalendar c = new GregorianCalendar();
		c.setTimeZone(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(value.getTime());
		return dataFactory.newXMLGregorianCalendar(c);
	}

	/**
	 * Same conversion for dates, without the nanosecond check. The one-day lower bound still
	 * applies.
	 */
	private final XMLGregorianCalendar toXmlCalendar(Date value)
			throws AdapterException {
		if (value.getTime() < 86400000L) {
			throw errors.datetimeOverflowError(value.toString());
		}
		DatatypeFactory dataFactory;
		try {
			dataFactory = DatatypeFactory.newInstance();
		} catch (DatatypeConfigurationException error) {
			throw new RuntimeException(error.getMessage());
		}
		GregorianCalendar c = new GregorianCalendar();
		c.setTimeZone(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(value.getTime());
		return dataFactory.newXMLGregorianCalendar(c);
	}
	
  	/**
  	 * A null value yields null rather than an empty DataValue, and the caller stores that null as
  	 * the field's value.
  	 */
  	private final DataValue newValueNode(DataType dataType, Object valueObj)
	    throws AdapterException {
		if (valueObj == null)
			return null;
		final DataValue node = new DataValue(dataType);
		node.setValue(valueObj);
		return node;
	}

  	final DocumentBuilder getDocumentBuilder() throws AdapterException {
	    if (documentBuilder == null) {
	      final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	      try {
	        // Reject DOCTYPE declarations to keep external entities out
	        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	        // Entity references stay as nodes and are not replaced by their text.
	        factory.setExpandEntityReferences(false);
	        documentBuilder = factory.newDocumentBuilder();
	      }
	      catch (ParserConfigurationException error) {
	        // Parser setup failures become adapter errors, and documentBuilder stays null, so the
	        // next call tries again.
	        throw errors.parserConfigError(error);
	      }
	    }
	    return documentBuilder;
	  }

  	/**
  	 * Sends the records as updates when isUpdate is true and as creates otherwise, under the
  	 * shared retry rules. An empty list returns 0 without a service call.
  	 */
  	final int upsertRows(WriteBatch batch, List<BaseObject> records, int offset, int count, boolean isUpdate)
	    throws AdapterException {
		boolean isLoggable = logger.isLoggable(Level.FINE);
		int sz = records.size();
		if (isLoggable)
			logCallStart("createOrUpdate", "rowCount", Integer.toString(sz));
		
		if (sz == ZERO_VALUE)
			return ZERO_VALUE;

		int retryCount = ZERO_VALUE;
		boolean isValidExecution = false; 
    	int result = ZERO_VALUE;
		ObjectBatchWriter writer = new ObjectBatchWriter(session, this, batch, errors);
		    
		 // isValidExecution becomes true only after the writer returns. Handled errors repeat the
		 // same call with the same records, offset and count.
		 do{
			try {
				if (isUpdate) {
					result = writer.updateObjects(records, offset, count);
				} else {
					result = writer.createObjects(records, offset, count);
				}
				if (retryCount > ZERO_VALUE) {
					logError(errors.retryNotice(retryCount));
				}
				isValidExecution = true;
			} catch (AdapterException adapterException) {
				final String sqlState = adapterException.getSqlState();
				boolean isTimeout = sqlState.equals("HYT00");
				int vendorId = adapterException.getErrorCode();

				if (RightNowError.isSpecialErrorCode(vendorId)
						&& retryCount <= options.getRetryCount()) {
					logger.config("Attempting failover retry. Retry count: "
							+ retryCount);
					if (retryCount == ZERO_VALUE) {
						logError(errors.failoverRetryNotice());
					}
					try {
						Thread.sleep((long) 10 * 1000);
					} catch (InterruptedException e) {
					}
				} else if (isTimeout && retryCount < options.getRetryCount()) {
					logger.config("Detected timeout. Retrying operation.  Retry count: "
									+ retryCount);
				} else {
					throw adapterException;
				}
				retryCount++;
			}
		 } while(!isValidExecution);
		
	    if (isLoggable)
	      logCallEnd("createOrUpdate");
	    
	    return result;
	}

	@Override
	public void writeMetadata(MetaDataSource metaDataSource,
			ArrayList<SchemaOptions> tableOptions, BaseSettings settings,
			OutputStream out) throws AdapterException {
		// Metadata is written by a NameMappingMetadata built from the settings. Only
		// metaDataSource and the stream are handed to it.
		final NameMappingMetadata writer = new NameMappingMetadata(settings,
				errors);
		writer.writeMetadata(metaDataSource, out);
	}

	@Override
	public int getCallCount() {
		return callCount;
	}

	@Override
	public void setCallCount(int value) {
		this.callCount = value;		
	}

	@Override
	public int getRowLimit() {
		return this.session.getRowLimit();
	}

	@Override
	public int getMaxCursors() {
		return ZERO_VALUE;
	}

	@Override
	public int getBatchLimit(int batchLimit) {
		return ZERO_VALUE;
	}

	@Override
	public HashMap<String, Integer> createTable(TableSpec table)
			throws AdapterException {
		throw ErrorFactory.unsupportedOperation("CREATE TABLE");
	}

	@Override
	public HashMap<String, Integer> dropTable(MetaDataRequest request,
			boolean useUnload) throws AdapterException {
		throw ErrorFactory.unsupportedOperation("DROP TABLE");
	}

	@Override
	public HashMap<String, Integer> alterTable(MetaDataRequest request,
			BaseAdapter adapter, int modifiedTables) throws AdapterException {
		throw ErrorFactory.unsupportedOperation("ALTER TABLE");
	}

	@Override
	public HashMap<String, Integer> alterTable(MetaDataColumn column)
			throws AdapterException {
		throw ErrorFactory.unsupportedOperation("ALTER TABLE");
	}

	@Override
	public HashMap<String, Integer> alterTable(MetaDataRequest request,
			MetaDataColumn column, TableMetadata tableInfo)
			throws AdapterException {
		throw ErrorFactory.unsupportedOperation("ALTER TABLE");
	}

	@Override
	public long getServerTime() throws AdapterException {
		final CsvTables tab = queryCsv("SELECT SYSDATE()");
		final List<String> rows = (tab.getTables().get(ZERO_VALUE)).getRows();
		long time = 0;
		try {
			time = dateFormat.parse(rows.get(ZERO_VALUE)).getTime();
		} catch (ParseException e) {
			try {			
				// On a parse failure the ISO form "yyyy-MM-dd'T'HH:mm:ss'Z'" is tried, and it
				// replaces the field, so later calls try the ISO form first.
				dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
				dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				time = dateFormat.parse(rows.get(ZERO_VALUE)).getTime();
			} catch (ParseException e2) {		
				// If both forms fail, the error wraps the first parse exception.
				throw errors.invalidDatetimeError(e);
			}
		}
		
		return time;
	}

	@Override
	public RowReader getChangedRows(MetaDataRequest request,
			Clause qualifier, long changedSince) throws AdapterException {
		return null;
	}
	 
	@Override
	public String getApiVersion() {
		return "v1_2";
	}


	@Override
	public String getEndpoint() {
		return options.getInterfaceName();
	}

	public RightNowError getErrorFactory() {
		return this.errors;
	}

	public List<MetaDataClass> describeObjects(HashSet<String> names)
			throws AdapterException {
		if (this.session == null)
			throw errors.notOpenError();
		
		return describeGlobal();
	}
	
	public String getLastChangeTime() throws AdapterException {

		String result = null;

		getStatement();

		boolean isValidExecution = false;
		int retryCount = ZERO_VALUE;
		boolean isLoggable = logger.isLoggable(Level.FINE);
		if (isLoggable)
			logCallStart("getMetaDataLastChangeTime");
		do {
			isValidExecution = true;
			try {
				result = MetaDataLastChangeTimeFetcher.instance
						.getMetaDataLastChangeTime(this.session, this);
				if (retryCount > ZERO_VALUE) {
					logError(errors.retryNotice(retryCount));
				}
			} catch (AdapterException adapterException) {
				String sqlState = adapterException.getSqlState();
				boolean isTimeout = sqlState
						.equals("HYT00");
				int vendorId = adapterException.getErrorCode();
				if (RightNowError.isSpecialErrorCode(vendorId)
						&& retryCount <= options.getRetryCount()) {
					logger.config("Attempting failover retry. Retry count: "
							+ retryCount);
					if (retryCount == ZERO_VALUE) {
						logError(errors.failoverRetryNotice());
					}
					try {
						Thread.sleep((long) 10 * 1000);
					} catch (InterruptedException e1) {
					}
				} else if (isTimeout && retryCount < options.getRetryCount()) {
					logger.config("Detected timeout. Retrying operation.  Retry count: "
									+ retryCount);
				} else {
					throw adapterException;
				}
				retryCount++;
				isValidExecution = false;
			}
		} while (!isValidExecution);

		if (isLoggable) {
			logCallEnd("getMetaDataLastChangeTime");
		}

		return result;
	}
	
	/**
	 * Fetches all class metadata under the shared retry rules, then appends the fields of each
	 * class's CustomFields sub-objects to the owning class under names that start with
	 * "CustomFields.".
	 */
	private final List<MetaDataClass> describeGlobal() throws AdapterException {        
	    List<MetaDataClass> results = null;

	    boolean isValidExecution = false;
	    int retryCount = ZERO_VALUE;
	    boolean isLoggable = logger.isLoggable(Level.FINE);	    
	    if (isLoggable)
	    	logCallStart("describeGlobal");
	    
	    do{
	    	isValidExecution = true;
	      	try {	      	  
	      		results = MetaDataFetcher.instance.getMetaData(session, this);
			    // Add the fields of all CustomFields sub-objects to the owning class.
	      		int size = results.size();
	      		for (int xclass = ZERO_VALUE; xclass < size; ++xclass) {
	      			MetaDataClass owner = results.get(xclass);
	      			List<MetaDataAttribute> ownerAttributes = owner.getAttributes();
	      			// len is read before fields are appended, so fields added in this pass are not
	      			// scanned again as possible CustomFields elements.
	      			int len = ownerAttributes.size();
	      			for (int xattr = ZERO_VALUE; xattr < len; ++xattr) {			    	
	      				MetaDataAttribute attr = ownerAttributes.get(xattr);			    	
	      				if (RightNowDatabaseMetaData.isCustomFieldsElement(attr)) { // attr is CustomFields
	      					// Sub-objects are the classes whose metadata link extends the
	      					// CustomFields link; see findSubObjects.
	      					ArrayList<MetaDataClass> pendingGroups = findSubObjects(results, attr.getMetaDataLink()); 			    		
	      					for (Iterator iterator = pendingGroups.iterator(); iterator.hasNext();) {
	      						MetaDataClass groupClassObj = (MetaDataClass) iterator.next();								
	      						List<MetaDataAttribute> nested = groupClassObj.getAttributes();								
	      						final int nl = nested.size();    		
	      						// Field names carry the sub group inline, e.g.
	      						// customfields.TeamCF.TeamCF.Field
	      						for (int nattr = ZERO_VALUE; nattr < nl; ++nattr) {
	      							MetaDataAttribute nattra = nested.get(nattr);								    							    	
	      						    // The group part is the sub-class type name with owner name +
	      						    // "CustomFields" removed. Owner O, group class OCustomFieldsG
	      						    // and field F give "CustomFields.G.F". The same attribute
	      						    // object is renamed, so the sub-class also sees the new name.
	      						    nattra.setName("CustomFields."  + 
	      						    	groupClassObj.getName().getTypeName().replace(owner.getName().getTypeName() + "CustomFields","") + "." + nattra.getName());								    									
	      						    ownerAttributes.add(nattra);
	      						 }
	      					 }
	      				 }
	      			 }

	      		 }
	      		if (retryCount > ZERO_VALUE) {
	      			logError(errors.retryNotice(retryCount));
	      		}
			} catch (AdapterException adapterException) {
				String sqlState = adapterException.getSqlState();
				boolean isTimeout = sqlState.equals("HYT00");
				int vendorId = adapterException.getErrorCode();
	
				if (RightNowError.isSpecialErrorCode(vendorId)
						&& retryCount <= options.getRetryCount()) {
					logger.config("Attempting failover retry. Retry count: "
							+ retryCount);
	
					if (retryCount == ZERO_VALUE) {
						logError(errors.failoverRetryNotice());
					}
					try {
						Thread.sleep((long) 10 * 1000); 
					} catch (InterruptedException e) {
					}
				} else if (isTimeout && retryCount < options.getRetryCount()) {
					logger.config("Detected timeout. Retrying operation.  Retry count: "
									+ retryCount);
				} else {
					throw adapterException;
				}
				retryCount++;
				// Set in the catch, so a retried fetch runs the flattening again on a fresh result
				// list.
				isValidExecution = false;
			}
		}while(!isValidExecution);

		if (isLoggable)
			logCallEnd("describeGlobal", "objectCount", Integer.toString(results.size()));

		return results;
	}
  
	/**
	 * Returns the classes whose metadata link starts with name but is not equal to it: name "abc"
	 * matches "abcdef" and "abc/x" but not "abc" itself. Order follows list.
	 */
	private final ArrayList<MetaDataClass> findSubObjects(List<MetaDataClass> list, String name) {
		ArrayList<MetaDataClass> results = new ArrayList<MetaDataClass>();

		for (int i  = ZERO_VALUE, size = list.size(); i < size; ++i) {
			MetaDataClass obj = list.get(i);				
			final String objName = obj.getMetaDataLink();

			if (objName.startsWith(name) && !objName.equals(name)) {
				results.add(obj);
				continue;
			}
		}
		return results;
	}

	/**
	 * Same fetch as describeGlobal under the same retry rules, but returns the classes exactly as
	 * fetched, without CustomFields flattening.
	 */
	public List<MetaDataClass> getMetaData() throws AdapterException {
		List<MetaDataClass> results = null;

		int retryCount = ZERO_VALUE;
		boolean isValidExecution = false;
		boolean isLoggable = logger.isLoggable(Level.FINE);
		if (isLoggable){
			logCallStart("getMetaData");
		}
	
		while(!isValidExecution){
			isValidExecution = true;
			try {
				results = MetaDataFetcher.instance.getMetaData(this.session, this);
				if (retryCount > ZERO_VALUE) {
					logError(errors.retryNotice(retryCount));
				}
			} catch (AdapterException adapterException) {
				String sqlState = adapterException.getSqlState();
				boolean isTimeout = sqlState
						.equals("HYT00");
				int vendorId = adapterException.getErrorCode();
				if (RightNowError.isSpecialErrorCode(vendorId)
						&& retryCount <= options.getRetryCount()) {
					logger.config("Attempting failover retry. Retry count: "
							+ retryCount);
					if (retryCount == ZERO_VALUE) {
						logError(errors.failoverRetryNotice());
					}
					try {
						Thread.sleep((long) 10 * 1000); 
					} catch (InterruptedException e) {
					}
				} else if (isTimeout && retryCount < options.getRetryCount()) {
					logger.config("Detected timeout. Retrying operation.  Retry count: "
									+ retryCount);
				} else {
					throw adapterException;
				}
				retryCount++;
				isValidExecution = false;
			}
		}
		if (isLoggable)
			logCallEnd("getMetaData", "objectCount", Integer.toString(results.size()));

		return results;
	}
	
	private final CommandResult executeCommand(RightNowTable command,
			MetaDataFieldBase[] columns, Object[] args)
			throws AdapterException {
		RightNowRowBuffer result = null;
		if (command.getName().equals(CMD_QUERY_CSV)) {
			// QUERYCSV sends the text as given, with the current USE prefix, and shows only the
			// first result table.
			CsvTables tables = queryCsv((String) args[0]);
			final CsvTable page = tables.getTables()
					.get(ZERO_VALUE);
			List<String> rows = page.getRows();
			// Column names come from splitting the header on commas, and each row is split into
			// the same number of fields.
			String[] columnNames = page.getColumns().split(",");
			result = new RightNowRowBuffer(columnNames, errors);
			final int rowCount = rows.size();
			for (int i = ZERO_VALUE; i < rowCount; ++i) {
				final String[] record = new String[columnNames.length];
				final char[] buffer = rows.get(i).toCharArray();
				RightNowValueHandler.splitCsvFields(buffer, ZERO_VALUE, buffer.length, record);
				result.addRow(record);
			}
			result.applyMinimumWidths();
		} else if (command.getName().equals(CMD_GET_METADATA_FOR_CLASS)) {
			String classList = (String) args[0];
			String qualifiedList = (String) args[1];
			String[] tokens = null;
			QualifiedTypeName[] typeNames = null;
			tokens = (classList == null ? null : classList.split(","));
				
			String[] typeTokens = null;
			typeTokens = (qualifiedList == null ? null : qualifiedList.split(","));			  				
			List<MetaDataClass> results;
			
			// typeNames is always null here, so only the two string arguments decide between the
			// full list and the filtered lookup.
			if(tokens == null && typeNames == null && typeTokens == null){
			  results = getMetaData();
			  } else {
			  results = findMetaDataForClass(tokens, typeNames, typeTokens);
			  }

			// One row per class, nine columns, with flags as "true" or "false" and DerivedFrom
			// null when the class has no parent type.
			final String[] columnNames = { "AttributeCount", "CanCreate",
					"CanDestroy", "CanGet", "CanUpdate", "DerivedFrom",
					"MetaDataLink", "Name", "RelationshipCount" };
			result = new RightNowRowBuffer(columnNames, errors);
			int columnIndex = ZERO_VALUE;
			final int recordCount = results.size();
			for (int recordIndex = ZERO_VALUE; recordIndex < recordCount; ++recordIndex) {
				final String[] record = new String[columnNames.length];
				columnIndex = ZERO_VALUE;
				MetaDataClass classObj = results
						.get(recordIndex);
				record[columnIndex++] = Integer.toString((classObj
						.getAttributes()).size());
				record[columnIndex++] = Boolean.toString(classObj.isCanCreate());
				record[columnIndex++] = Boolean.toString(classObj
						.isCanDestroy());
				record[columnIndex++] = Boolean
						.toString(classObj.isCanGet());
				record[columnIndex++] = Boolean.toString(classObj
						.isCanUpdate());
				QualifiedTypeName elmtName = classObj.getDerivedFrom();
				record[columnIndex++] = (elmtName == null ? null
						: elmtName.getTypeName());
				record[columnIndex++] = classObj.getMetaDataLink();
				record[columnIndex++] = classObj.getName().getTypeName();
				record[columnIndex++] = Integer.toString((classObj
						.getRelationships()).size());
				result.addRow(record);
			}
			result.applyMinimumWidths();
		} else if (command.getName().equals(CMD_QUERY_OBJECTS)) {
			// QUERYOBJECTS shows only the first QueryResult. An empty result raises a general
			// error instead of returning an empty buffer.
			List<QueryResult> queryResults = queryObjects((String) args[0]);
			List<BaseObject> rows = queryResults
					.get(ZERO_VALUE).getResults();
			List<GenericField> fields;
			String[] columnNames = null;
			DataType dataType;
			DataValue dataValue;
			int columnIndex;
			boolean getColumnLabels = true;
			if (rows.size() == 0) {
				throw ErrorFactory.createError(
						ErrorFactory.GENERAL_ERROR,
						(Object) "No matched object was returned");
			}
			for (Iterator<BaseObject> iter = rows.iterator(); iter
					.hasNext();) {
				GenericObject row = (GenericObject) iter.next();
				fields = row.getFields();
				// Column names come from the first object's field names, and every record is sized
				// to match that first object.
				if (getColumnLabels) {
					columnNames = new String[fields.size()];
					columnIndex = 0;
					for (Iterator<GenericField> field = fields.iterator(); field
							.hasNext();) {
						columnNames[columnIndex++] = field
								.next().getName();
					}
					result = new RightNowRowBuffer(columnNames, errors);
					getColumnLabels = false;
				}
				String[] record = new String[columnNames.length];
				columnIndex = 0;
				for (Iterator<GenericField> iterator = fields.iterator(); iterator
						.hasNext();) {
					GenericField field = iterator.next();
					dataValue = field.getDataValue();
					// A field without a value shows as "<null>". Numeric types use toString,
					// strings are copied, and any other type shows as its type name in angle
					// brackets, such as "<OBJECT>".
					if (dataValue == null) {
						record[columnIndex++] = "<null>";
						continue;
					}
					dataType = field.getDataType();
					switch (dataType) {
						case BASIC_EXGEN_4:
						case BASIC_EXGEN_D:
						case BASIC_INTEGER:
						case BASIC_S_N_1:
						case BASIC_S_N_32:
						case BASIC_S_N_64:
						case BASIC_S_N_U:						
						case BASIC_ULONG:
							record[columnIndex++] = ((dataValue.getValue())
									.toString());
							break;
						case STRING:
							record[columnIndex++] = ((String) dataValue
								.getValue());
							break;
						default:
							record[columnIndex++] = ("<"
									+ (field.getDataType()).toString() + ">");							
					}
				}
				result.addRow(record);
			}
			result.applyMinimumWidths();
		} else if (command.getName().equals(CMD_RUN_ANALYTICS_REPORT)) {
			// RUNANALYTICSREPORT casts args to a Long report ID and four strings, which are passed
			// unchanged to runReportWithFilterArrays.
			CsvTables queryResult = runReportWithFilterArrays(
					(Long) args[0], (String) args[1], (String) args[2],
					(String) args[3], (String) args[4]);
			final CsvTable page = queryResult.getTables()
					.get(ZERO_VALUE);
			List<String> rows = page.getRows();
			final String[] columnNames = page.getColumns().split(",");
			result = new RightNowRowBuffer(columnNames, errors);
			final int rowCount = rows.size();
			for (int i = ZERO_VALUE; i < rowCount; ++i) {
				final String[] record = new String[columnNames.length];
				final char[] buffer = rows.get(i).toCharArray();
				RightNowValueHandler.splitCsvFields(buffer, ZERO_VALUE, buffer.length, record);
				result.addRow(record);
			}
			result.applyMinimumWidths();
		} else if (command.getName().equals(CMD_GET_ANALYTICS_REPORT_FILTERS)) {
			// A null report ID is refused before any query runs.
			Long reportId = (Long) args[0]; 
			if (reportId == null) {
				throw ErrorFactory.createError(
						ErrorFactory.GENERAL_ERROR,
						(Object) "Invalid Parameter: ReportID");
			}
			// Loads the whole report object by ID. An unknown ID returns an empty buffer with the
			// seven headers.
			List<QueryResult> queryResults = queryObjects("select AnalyticsReport from AnalyticsReport where ID = "+ reportId.toString());
			List<BaseObject> rows = queryResults.get(ZERO_VALUE).getResults();	
			final String[] columnNames = { "Name", "Operator", "Values", "Editable", 
					"Required", "DataType", "Prompt" };
			int recordIndex = ZERO_VALUE;
			result = new RightNowRowBuffer(columnNames, errors);
			if (rows.size() != 0) {
				AnalyticsReport report = (AnalyticsReport) rows.get(ZERO_VALUE);
				List<ReportFilter> filters = report.getFilters();
				final int recordCount = filters.size();
				for (recordIndex = ZERO_VALUE; recordIndex < recordCount; ++recordIndex) {
					final String[] record = new String[columnNames.length];
					int columnIndex = ZERO_VALUE;
					ReportFilter filter = filters.get(recordIndex);
					record[columnIndex++] = filter.getName();
					record[columnIndex++] = filter.getOperator().getName();
					List<String> values = filter.getValues();					
					// Only the first value of each filter is shown, or null when it has none.
					record[columnIndex++] = (values.size() == 0 ? null : filter.getValues().get(ZERO_VALUE));
					record[columnIndex++] = filter.getAttributes().getEditable().toString();	
					record[columnIndex++] = filter.getAttributes().getRequired().toString();
					record[columnIndex++] = filter.getDataType().getName();
					record[columnIndex++] = filter.getPrompt();	
					result.addRow(record);
				}
			}
			result.applyMinimumWidths();
		} else if (command.getName().equals(CMD_GET_ANALYTICS_REPORT_COLUMNS)) {
			Long reportId = (Long) args[0]; 
			if (reportId == null) {
				throw ErrorFactory.createError(
						ErrorFactory.GENERAL_ERROR,
						(Object) "Invalid Parameter: ReportID");
			}
			// Same report lookup as the filters command, listing each report column's data type,
			// description and heading.
			List<QueryResult> queryResults = queryObjects("select AnalyticsReport from AnalyticsReport where ID = "+ reportId.toString());
			List<BaseObject> rows = queryResults.get(ZERO_VALUE).getResults();
			final String[] columnNames = { "DataType", "Description", "Heading" };
			int recordIndex = ZERO_VALUE;		
			result = new RightNowRowBuffer(columnNames, errors);
			if (rows.size() != 0) {
				AnalyticsReport report = (AnalyticsReport) rows.get(ZERO_VALUE);
				List<ReportColumn> reportColumns = report.getColumns();
				final int recordCount = reportColumns.size();
				for (recordIndex = ZERO_VALUE; recordIndex < recordCount; ++recordIndex) {
					final String[] record = new String[columnNames.length];
					int columnIndex = ZERO_VALUE;
					ReportColumn reportColumn = reportColumns.get(recordIndex);
					record[columnIndex++] = reportColumn.getDataType().getName();
					record[columnIndex++] = reportColumn.getDescription();
					record[columnIndex++] = reportColumn.getHeading();
					result.addRow(record);
				}
			}
			result.applyMinimumWidths();
		} else if (command.getName().equals(CMD_GET_VALUES_FOR_NAMED_ID)) { 
			// GETVALUESFORNAMEDID needs a chain. The package name may be null and is passed on
			// unchanged.
			String packageName = (String) args[0];
			String namedIdChain = (String) args[1]; 
			if (namedIdChain == null) {
				throw ErrorFactory.createError(
						ErrorFactory.GENERAL_ERROR,
						(Object) "Invalid Parameter: NamedID_Chain");
			}
			List<NamedReference> refs = this.getValuesForNamedId(
					packageName, namedIdChain);
			final String[] columnNames = { "ID", "Name" };
			int recordIndex = ZERO_VALUE;		
			result = new RightNowRowBuffer(columnNames, errors);
				final int recordCount = refs.size();
				for (recordIndex = ZERO_VALUE; recordIndex < recordCount; ++recordIndex) {
					final String[] record = new String[columnNames.length];
					int columnIndex = ZERO_VALUE;
					NamedReference ref = refs.get(recordIndex);
					record[columnIndex++] = String.valueOf(ref.getId());
					record[columnIndex++] = ref.getName();
					result.addRow(record);
				}
		} else if (command.getName().equals(CMD_GET_VALUES_FOR_NAMED_ID_HIERARCHY)) { 
			// GETVALUESFORNAMEDIDHIERARCHY lists ID, Name and ParentID, and ParentID is null for
			// top-level items.
			String namedIdChain = (String) args[0]; 
			if (namedIdChain == null) {
				throw ErrorFactory.createError(
						ErrorFactory.GENERAL_ERROR,
						(Object) "Invalid Parameter: NamedID_Hierarchy_Chain");
			}
			List<CategoryItem> items = this.getNamedIdHierarchyValues(namedIdChain);
			final String[] columnNames = { "ID", "Name", "ParentID" };
			int recordIndex = ZERO_VALUE;		
			result = new RightNowRowBuffer(columnNames, errors);
				final int recordCount = items.size();
				for (recordIndex = ZERO_VALUE; recordIndex < recordCount; ++recordIndex) {
					final String[] record = new String[columnNames.length];
					int columnIndex = ZERO_VALUE;
					CategoryItem item = items.get(recordIndex);
					record[columnIndex++] = String.valueOf(item.getId());
					record[columnIndex++] = item.getName();
					record[columnIndex++] = item.getParentId() == null ? null : item.getParentId().toString();
					result.addRow(record);
				}
				result.applyMinimumWidths();
		}
		return result;
	}

	final CommandResult executeCommand(RightNowMetaDataTable command,
			MetaDataFieldBase[] columns, Object[] args)
			throws AdapterException {
		RightNowRowBuffer result = null;
		final Long reportId = command.getId();
		
		final String filters = ((args.length > ZERO_VALUE) ? (String) args[ZERO_VALUE] : "");
		result = null;
		boolean isLoggable = logger.isLoggable(Level.FINE);
		if (isLoggable)
			logCallStart("runAnalyticsReport", "ReportID", reportId.toString(), "Filters", filters);

		boolean isValidExecution = false;
		CsvTables queryResult = null;
		int retryCount = ZERO_VALUE;
		do{
			isValidExecution = true;
			try {
				queryResult = AnalyticsReportRunner.INSTANCE.runReportWithFilterString(
					this.session, this, reportId, filters, this.fetchSize, delimiter);
				if (retryCount > ZERO_VALUE) {
					logError(errors.retryNotice(retryCount));
				}
			}catch (AdapterException adapterException) {
				String sqlState = adapterException.getSqlState();
				boolean isTimeout = sqlState.equals("HYT00");
				int vendorId = adapterException.getErrorCode();
				if (RightNowError.isSpecialErrorCode(vendorId)
						&& retryCount <= options.getRetryCount()) {
					logger.config("Attempting failover retry. Retry count: "
							+ retryCount);
					if (retryCount == ZERO_VALUE) {
						logError(errors.failoverRetryNotice());
					}
					try {
						Thread.sleep((long) 10 * 1000); 
					} catch (InterruptedException e1) {
					}
				} else if (isTimeout && retryCount < options.getRetryCount()) {
					logger.config("Detected timeout. Retrying operation.  Retry count: "
									+ retryCount);
				} else {
					throw adapterException;
				}
				retryCount++;
				isValidExecution = false;
			}
		}while(!isValidExecution);
		
		final CsvTable page = queryResult.getTables()
				.get(ZERO_VALUE);
		final List<String> rows = page.getRows();
		// Like QUERYCSV, column names come from the comma-split header, and each row is split to
		// that width.
		final String[] columnNames = page.getColumns().split(",");
		result = new RightNowRowBuffer(columnNames, errors);
		final int rowCount = rows.size();
		for (int i = ZERO_VALUE; i < rowCount; ++i) {
			final String[] record = new String[columnNames.length];
			final char[] buffer = rows.get(i).toCharArray();
			RightNowValueHandler.splitCsvFields(buffer, ZERO_VALUE, buffer.length, record);
			result.addRow(record);
		}
		result.applyMinimumWidths();
		if (isLoggable) {
			logCallEnd("runAnalyticsReport");
		}
		return result;
	}

	final CsvTables runReportWithFilterArrays(Long reportId,
			String filterNames, String operators, String values,
			String dataTypes) throws AdapterException {
		boolean isLoggable = logger.isLoggable(Level.FINE);

		CsvTables result = null;
		if (isLoggable) {
			logCallStart("runAnalyticsReport", "ReportID", reportId.toString());
		}
		
		int retryCount = ZERO_VALUE;
		boolean isValidExecution = false;
		do{
			isValidExecution = true;
			try {
				 result = AnalyticsReportRunner.INSTANCE.runReportWithFilterArrays(
						this.session, this, reportId, filterNames, operators,
						values, dataTypes, this.fetchSize, delimiter);
				if (retryCount > ZERO_VALUE) {
					logError(errors.retryNotice(retryCount));
				}
			} catch (AdapterException adapterException) {
				final String sqlState = adapterException.getSqlState();
				boolean isTimeout = sqlState.equals("HYT00");
				final int vendorId = adapterException.getErrorCode();
				if (RightNowError.isSpecialErrorCode(vendorId)
						&& retryCount <= options.getRetryCount()) {
					logger.config("Attempting failover retry. Retry count: "
							+ retryCount);
					if (retryCount == ZERO_VALUE) {
						logError(errors.failoverRetryNotice());
					}
					try{
						Thread.sleep((long) 10 * 1000); 
					} catch (InterruptedException e1) {
					}
					
				} else if (isTimeout && retryCount < options.getRetryCount()) {
					logger.config("Detected timeout. Retrying operation.  Retry count: "
									+ retryCount);
				} else {
					throw adapterException;
				}
				retryCount++;
				isValidExecution = false;
			}
		} while (!isValidExecution);
		if (isLoggable) {
			logCallEnd("runAnalyticsReport");
		}
		return result;
	}

    public List<MetaDataClass> findMetaDataForClass(String[] classNames,
        QualifiedTypeName[] namedIdClasses, String[] typeTokens)
        throws AdapterException {
      List<MetaDataClass> results = null;
      boolean isValidExecution = false;
      int retryCount = ZERO_VALUE;
      boolean isLoggable = logger.isLoggable(Level.FINE);
      if (isLoggable)
  		logCallStart("getMetaDataForClass");
  
      while(!isValidExecution){
      	isValidExecution = true;
		try {
			results = MetaDataForClassFetcher.instance.getMetaDataForClass(session, this,
					classNames, namedIdClasses, typeTokens);
			if (retryCount > ZERO_VALUE) {
				logError(errors.retryNotice(retryCount));
			}
		} catch (AdapterException adapterException) {
			String sqlState = adapterException.getSqlState();
			boolean isTimeout = sqlState
					.equals("HYT00");
			int vendorId = adapterException.getErrorCode();
			if (RightNowError.isSpecialErrorCode(vendorId)
					&& retryCount <= options.getRetryCount()) {
				logger.config("Attempting failover retry. Retry count: "
						+ retryCount);
				if (retryCount == ZERO_VALUE) {
					logError(errors.failoverRetryNotice());
				}
				try {
					Thread.sleep((long) 10 * 1000); 
				} catch (InterruptedException e) {
				}
			} else if (isTimeout && retryCount < options.getRetryCount()) {
				logger.config("Detected timeout. Retrying operation.  Retry count: "
								+ retryCount);
			} else {
				throw adapterException;
			}
			retryCount++;
			isValidExecution = false;
		}
      }

      if (isLoggable)
  		logCallEnd("getMetaDataForClass", "objectCount", Integer.toString(results.size()));

      return results;
    }

    public BinaryData getAttachmentData(String objectName, long objectId, long id)
		    throws AdapterException {
	  boolean isValidExecution = false;
	  BinaryData results = null;
	  int retryCount = ZERO_VALUE;
	  boolean isLoggable = logger.isLoggable(Level.FINE);
	  if (isLoggable)
		logCallStart("getAttachementData", "objectName",
	            objectName, "objectID", Long.toString(objectId),
	            "attachmentID", Long.toString(id));
	  do{
		isValidExecution = true;	
		try{		  
		  results = FileDataFetcher.instance.getFileData(session, this, 
				  objectName, objectId, id);
		  if (retryCount > ZERO_VALUE) {
			  logError(errors.retryNotice(retryCount));
		  }
		} catch (AdapterException adapterException) {
			String sqlState = adapterException.getSqlState();
			boolean isTimeout = sqlState.equals("HYT00");
			int vendorId = adapterException.getErrorCode();

			if (RightNowError.isSpecialErrorCode(vendorId)
					&& retryCount <= options.getRetryCount()) {
				logger.config("Attempting failover retry. Retry count: "
						+ retryCount);
				if (retryCount == ZERO_VALUE) {
					logError(errors.failoverRetryNotice());
				}
				try {
					Thread.sleep((long) 10 * 1000); 
				} catch (InterruptedException e) {
				}
			} else if (isTimeout && retryCount < options.getRetryCount()) {
				logger.config("Detected timeout. Retrying operation.  Retry count: "
								+ retryCount);
			} else {
				throw adapterException;
			}
			retryCount++;
			isValidExecution = false;
		}
	   }while(!isValidExecution);
	  if (isLoggable)
        logCallEnd("getAttachementData");	 	 	   
	  return results;
    }

    public Logger getLogger(){
    	return this.logger;
    }
    
    public LogBuffer getLogBuffer() {
    	return logBuffer;
    }

    public int getRowCount() {
      return ZERO_VALUE;
    }

  public RightNowProperties getConnectionProperties() {
    return options;
  }

  public StringBuilder getBuffer() {
    return sqlBuilder;
  }

  /**
   * Returns a reusable array of at least exceptedSize characters. The array is only ever replaced
   * by a larger one and never cleared, so getChars(10) after getChars(100) returns the same
   * 100-element array with its old contents.
   */
  public char[] getChars(int exceptedSize) {
    if (charBuffer.length < exceptedSize) {
      charBuffer = new char[exceptedSize];
    }
    return charBuffer;
  }

  /**
   * Byte counterpart of getChars: grows only when asked for more than it holds and returns the
   * shared array.
   */
  public byte[] getBytes(int exceptedSize) {
    if (byteBuffer.length < exceptedSize) {
      byteBuffer = new byte[exceptedSize];
    }
    return byteBuffer;
  }
  
  /**
   * Counts one call for the log: the next WS_ENTER or WS_EXIT entry shows the raised wsCallCount.
   */
  public void flush(){	  
  	  this.callCount++;
  }
  
  /**
   * Logs JVM memory in whole megabytes at FINER. Integer division drops the remainder, so 1.9 MB
   * shows as 1.
   */
  private final void logMemoryUsage() {
      Runtime runtime = Runtime.getRuntime();
      long MEGS = 1024l * 1024;

      long maxMemory = runtime.maxMemory();
      long totalMemory = runtime.totalMemory();
      long freeMemory = runtime.freeMemory();
      logBuffer.add("memoryUsage");
      logBuffer.add("maxMemory", maxMemory / MEGS);
      logBuffer.add("totalMemory", totalMemory / MEGS);
      logBuffer.add("freeMemory", freeMemory / MEGS);
      logBuffer.add("inuseMemory", (totalMemory - freeMemory) / MEGS);

      logger.logp(Level.FINER, logger.getName(), "logMemory", logBuffer.toString());
  }
  
  /**
   * Name of the last web service call that was logged.
   */
  private String lastCall;
  
  /**
   * Writes a WS_ENTER entry with the call count and the extra arguments at FINE, preceded by a
   * memory entry when FINER is on. args must be name/value pairs of even length.
   */
  final void logCallStart(String callName, String... args) {
	  if (logger.isLoggable(Level.FINER))
		  logMemoryUsage();
	  lastCall = callName;
	  logBuffer.add("WS_ENTER");
	  logBuffer.add("wsCallCount", this.callCount);
	  for (int i = 0; i < args.length; i += 2) {
		  logBuffer.add(args[i], args[i + 1]);
	  }
	  logger.logp(Level.FINE, logger.getName(), callName, logBuffer.toString());
  }

  /**
   * Writes the matching WS_EXIT entry. The callers pass result counts such as objectCount as
   * name/value pairs.
   */
  final void logCallEnd(String callName, String... args) {
	  logBuffer.add("WS_EXIT");
	  logBuffer.add("wsCallCount", this.callCount);

	  for (int i = 0; i < args.length; i += 2) {
		  logBuffer.add(args[i], args[i + 1]);
	  }
	  logger.logp(Level.FINE, logger.getName(), callName, logBuffer.toString());
  }
	
	/**
	 * Lists the items of a NamedId hierarchy under the shared retry rules. executeCommand turns
	 * them into ID, Name and ParentID rows.
	 */
	public List<CategoryItem> getNamedIdHierarchyValues(String namedIdHierarchyChain) throws AdapterException
	{
		List<CategoryItem> results = null;
		boolean isValidExecution = false;
		int retryCount = ZERO_VALUE;
		boolean isLoggable = logger.isLoggable(Level.FINE);
		if (isLoggable)
  			logCallStart("getValuesForNamedIDHierarchy", "NamedIDHierarchyChain", namedIdHierarchyChain);
  
		while(!isValidExecution){
			isValidExecution = true;
			try {
				results = NamedIdHierarchyValuesFetcher.instance.getValuesForNamedIdHierarchy(session, this, namedIdHierarchyChain);
				if (retryCount > ZERO_VALUE) {
					logError(errors.retryNotice(retryCount));
				}
			} catch (AdapterException adapterException) {
				String sqlState = adapterException.getSqlState();
				boolean isTimeout = sqlState
						.equals("HYT00");
				int vendorId = adapterException.getErrorCode();
				if (RightNowError.isSpecialErrorCode(vendorId)
						&& retryCount <= options.getRetryCount()) {
					logger.config("Attempting failover retry. Retry count: "
							+ retryCount);
					if (retryCount == ZERO_VALUE) {
						logError(errors.failoverRetryNotice());
					}
					try {
						Thread.sleep((long) 10 * 1000); 
					} catch (InterruptedException e) {
					}
				} else if (isTimeout && retryCount < options.getRetryCount()) {
					logger.config("Detected timeout. Retrying operation.  Retry count: "
									+ retryCount);
				} else {
					throw adapterException;
				}
				retryCount++;
				isValidExecution = false;
			}
		}

		if (isLoggable)
  			logCallEnd("getValuesForNamedIDHierarchy", "objectCount", Integer.toString(results.size()));

			return results;
	}

	/**
	 * Lists the ID and name pairs of a NamedId chain within an optional package, under the shared
	 * retry rules.
	 */
	public List<NamedReference> getValuesForNamedId(String packageName, String namedIdChain) throws AdapterException
	{
		List<NamedReference> results = null;
		boolean isValidExecution = false;
		int retryCount = ZERO_VALUE;
		boolean isLoggable = logger.isLoggable(Level.FINE);
		if (isLoggable)
  			logCallStart("getValuesForNamedID", "PackageName", packageName, "NamedIDChain", namedIdChain);
  
		while(!isValidExecution){
			isValidExecution = true;
			try {
				results = NamedIdValuesFetcher.instance.getValuesForNamedId(session, this, packageName, namedIdChain);
				if (retryCount > ZERO_VALUE) {
					logError(errors.retryNotice(retryCount));
				}
			} catch (AdapterException adapterException) { 
				String sqlState = adapterException.getSqlState();
				boolean isTimeout = sqlState
						.equals("HYT00");
				int vendorId = adapterException.getErrorCode();
				if (RightNowError.isSpecialErrorCode(vendorId)
						&& retryCount <= options.getRetryCount()) {
					logger.config("Attempting failover retry. Retry count: "
							+ retryCount);
					if (retryCount == ZERO_VALUE) {
						logError(errors.failoverRetryNotice());
					}
					try {
						Thread.sleep((long) 10 * 1000); 
					} catch (InterruptedException e) {
					}
				} else if (isTimeout && retryCount < options.getRetryCount()) {
					logger.config("Detected timeout. Retrying operation.  Retry count: "
									+ retryCount);
				} else {
					throw adapterException;
				}
				retryCount++;
				isValidExecution = false;
			}
		}
		if (isLoggable)
  			logCallEnd("getValuesForNamedID", "objectCount", Integer.toString(results.size()));

		return results;
	}

	/**
	 * Marks the cached limits as unknown (-1). Only the limit that matches the current USE target
	 * is cleared: the batch limit for OPERATIONAL, the data start limit otherwise.
	 */
	private final void resetLimits() {
		this.session.setRowLimit(-ONE_VALUE);
		this.session.setMaxCursors(-ONE_VALUE);
		if(options.getQueryDatabaseOption() == QueryDatabaseOption.OPERATIONAL)
			this.session.setBatchLimit(-ONE_VALUE);
		else
			this.session.setDataStartLimit(-ONE_VALUE);
	}
	
	/**
	 * Reads the server's limits with two SystemInformation queries and caches them on the session.
	 * If the query fails, the limits stay as they were and no error is raised.
	 */
	private final void loadLimits() throws AdapterException {
		CsvTables result = null;
		boolean isRawData = session.getReturnRawResults();
		int fetchSizeTemp = fetchSize;
		// A small page is enough for the few limit rows. fetchSize and the raw-results setting are
		// restored on both the error path and the success path.
		fetchSize = 5;
		session.setReturnRawResults(false);		
		try {
			result = runCsvQuery("SELECT " +
			        "XdbcDriverInformation.OperationParameters.* " +
			        "FROM SystemInformation;" +
			        "SELECT RoqlInformation.RowLimits.* " +
			        "FROM SystemInformation", false, false);
		} catch (AdapterException error) {
			fetchSize = fetchSizeTemp;
			session.setReturnRawResults(isRawData);			
			return;
		}
		fetchSize = fetchSizeTemp;			
		session.setReturnRawResults(isRawData);
		// In the first table, rows 1 and 2 hold the row limit and the maximum number of cursors.
		// Each value is the text after the row's last comma, so "a,b,2000" gives 2000.
		List<String> csvData = result.getTables().get(ZERO_VALUE).getRows();
		String row = csvData.get(1);
		String valueStr = row.substring(row.lastIndexOf(",") + 1);
		session.setRowLimit(Integer.parseInt(valueStr));
		row = csvData.get(2);
		valueStr = row.substring(row.lastIndexOf(",") + 1);
		session.setMaxCursors(Integer.parseInt(valueStr));
		
		// The second table supplies the batch limit from its first row for OPERATIONAL targets,
		// and the data start limit from its second row otherwise.
		if(options.getQueryDatabaseOption() == QueryDatabaseOption.OPERATIONAL){
			row = result.getTables().get(1).getRows().get(0);
			valueStr = row.substring(row.lastIndexOf(",") + 1);
			session.setBatchLimit(Integer.parseInt(valueStr));			
		}
		else {
			row = result.getTables().get(1).getRows().get(1);
			valueStr = row.substring(row.lastIndexOf(",") + 1);
			session.setDataStartLimit(Integer.parseInt(valueStr));
		}
	}
		
	@Override
	public String getCurrentUseTarget() {
	    String useTarget = options.getQueryDatabaseOption().getLabel();
		if (useTarget.equalsIgnoreCase(QueryDatabaseOption.NONE.getLabel()))
	        useTarget = null;			
		return useTarget;
	}

	@Override
	public void setUseTarget(String useTarget) throws AdapterException {
		try{
			final QueryDatabaseOption queryDatabaseOption = QueryDatabaseOption.parse(useTarget);
			
			// Targets other than NONE are checked against the connection's read-only flag before
			// being stored.
			if(queryDatabaseOption != QueryDatabaseOption.NONE)
				queryDatabaseOption.checkReadOnly(getConnectionInfo().isReadOnly());
			
			options.setQueryDatabaseOption(queryDatabaseOption);
			resetLimits();
			loadLimits();
			applyFetchSize();
		}catch(SQLException e){
			// The SQLException's message, SQLSTATE and error code are kept in the
			// AdapterException.
			throw new AdapterException(e.getMessage(), e.getSQLState(), e.getErrorCode());
		}
	}
	
	@Override
	public int getMaxRowsLimit(int maxRows) throws AdapterException {		
		int rowLimit;
		int maxCursors;	
		
		if(this.session.getRowLimit() == -1 || this.session.getMaxCursors() == -1
				|| (this.session.getDataStartLimit() == -1 
					&& options.getQueryDatabaseOption() != QueryDatabaseOption.OPERATIONAL) || 
				(this.session.getBatchLimit() == -1 && options.getQueryDatabaseOption() == QueryDatabaseOption.OPERATIONAL)){
			loadLimits();
		}
		applyFetchSize();
		rowLimit = this.session.getRowLimit();
		maxCursors = this.session.getMaxCursors();
		
		if(rowLimit != -1 && maxCursors != -1){
			if(maxRows == 0){
				return maxCursors;
			} else if(maxRows > maxCursors){
				logError(this.errors.valueAboveMaxError("stmtCallLimit", maxRows, maxCursors));
				return maxCursors;
			} else if (maxRows == -1){
				return rowLimit;
			}
		} 
		
		// With cursors unknown, -1 falls back to 100 rows.
		if(maxCursors == -1 && maxRows == -1)
			maxRows = 100;
		
		// Any other negative value is refused. The error states the allowed range as -1 to
		// maxCursors, or to Integer.MAX_VALUE when cursors are unknown.
		if(maxRows < 0){
			if(maxCursors == -1)
				maxCursors = Integer.MAX_VALUE;
			throw errors.valueInvalidError("stmtCallLimit", -1, maxCursors);
		}
		
		return maxRows;
	}

	/**
	 * Clamps fetchSize to the server maximum for the current target, which is 10000 when that
	 * maximum is unknown. With a maximum of 5000: option 8000 logs a warning and gives 5000,
	 * option 0 gives 5000, option 500 keeps the 500 set in the constructor, and a negative option
	 * is refused.
	 */
	public void applyFetchSize() throws AdapterException{
		int maxFetchSize;
		
		if(options.getQueryDatabaseOption() == QueryDatabaseOption.OPERATIONAL)
			maxFetchSize = this.session.getBatchLimit();
		else
			maxFetchSize = this.session.getDataStartLimit();		
		
		if(maxFetchSize == -1)
			maxFetchSize = DEFAULT_FETCH_SIZE;
		
		int optionSize = options.getFetchSize();			
			
		if(optionSize > maxFetchSize){
			logError(errors.valueAboveMaxError("wsfetchsize", optionSize, maxFetchSize));		
			this.fetchSize = maxFetchSize;
		} else if(optionSize  == 0){
			this.fetchSize = maxFetchSize;
		} else if(optionSize < 0){
			throw errors.valueInvalidError("wsfetchsize", 0, maxFetchSize);
		}
	}

	@Override
	public TableCommand getSettingsFor(TableCommand.Kind kind) throws AdapterException {
		return null;
	}

	
}
