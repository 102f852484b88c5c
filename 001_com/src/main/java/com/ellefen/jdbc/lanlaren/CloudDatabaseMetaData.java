/*
 * Answers JDBC metadata calls from the connection's engine, which exposes exactly one catalog and
 * one schema, its tables with their columns and keys, relations declared on column metadata, and
 * the adapter's commands, which are reported as procedures. Each catalog query first checks the
 * catalog and schema with inScope, then filters tables, columns or commands with
 * SqlEngine.matches. It collects Object[] rows whose values follow the order of a column spec, and
 * passes them to rows(), which wraps them in a read-only CloudResultSet. Driver identity and user
 * name come from the shared connection, and the capability methods give fixed answers.
 */
package com.ellefen.jdbc.lanlaren;

import static com.ellefen.jdbc.lanlaren.CloudImplConnection.notSupported;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import com.ellefen.jdbc.rightnowbase.BaseDatabaseMetaData;
import com.ellefen.lanlaren.adapter.metadata.MetaDataColumn;
import com.ellefen.lanlaren.adapter.metadata.MetaDataContainer;
import com.ellefen.lanlaren.adapter.metadata.MetaDataFieldBase;
import com.ellefen.lanlaren.adapter.metadata.MetaDataItem;
import com.ellefen.lanlaren.adapter.metadata.MetaDataSource;
import com.ellefen.lanlaren.sql.SqlEngine;
import com.ellefen.lanlaren.sql.SqlEngine.TableInfo;
import com.ellefen.lanlaren.sql.SqlTypeNames;

/**
 * Database metadata of a cloud driver: the tables, columns, keys and types of the connection's
 * engine. Subclasses set the product identity.
 */
public class CloudDatabaseMetaData extends BaseDatabaseMetaData {
    /**
     * Returned as is by getDatabaseProductName; it stays null, and the version ints stay 0, unless
     * a subclass assigns them.
     */
    protected String productName;
    protected String productVersion;
    protected int majorVersion;
    protected int minorVersion;
    /**
     * The connection whose engine, driver, properties and read-only state back every answer here;
     * it is also what getConnection returns.
     */
    private final CloudImplConnection cloud;

    public CloudDatabaseMetaData(CloudImplConnection connection) throws SQLException {
        this.cloud = connection;
    }

    /** A result of the given rows; columns named in the spec, a trailing '#' marks an INTEGER column. */
    private ResultSet rows(String spec, List<Object[]> rows) {
        // The spec is split on commas, so a column name can't contain one, and each row passed in
        // must hold its values in this same order.
        String[] names = spec.split(",");
        SqlEngine.ResultColumn[] columns = new SqlEngine.ResultColumn[names.length];
        for (int i = 0; i < names.length; i++) {
            // For example "DATA_TYPE#" becomes an INTEGER column named DATA_TYPE, while
            // "TYPE_NAME" stays a VARCHAR column with its name unchanged.
            boolean number = names[i].endsWith("#");
            columns[i] = new SqlEngine.ResultColumn(number ? names[i].substring(0, names[i].length() - 1) : names[i],
                    number ? Types.INTEGER : Types.VARCHAR);
        }
        // The rows are wrapped in an SqlEngine.Result, and the result set is built with null as
        // its second argument.
        return new CloudResultSet(cloud, null, new SqlEngine.Result(columns, rows));
    }

    /** Whether the catalog (null: any) and the schema pattern select the engine's schema. */
    private boolean inScope(String catalog, String schemaPattern) {
        // A null catalog matches anything, and a given catalog is compared case-insensitively.
        // Because the engine has a single catalog and schema, the result applies to every table at
        // once: a call is either wholly in scope or returns nothing.
        return (catalog == null || catalog.equalsIgnoreCase(cloud.engine.getCatalog()))
                && SqlEngine.matches(schemaPattern, cloud.engine.getSchema());
    }

    /** The engine's tables that the catalog, schema pattern and table pattern select. */
    private List<TableInfo> tables(String catalog, String schemaPattern, String tablePattern) {
        List<TableInfo> list = new ArrayList<TableInfo>();
        // When the call is out of scope the list stays empty, so every caller produces a result
        // set with its columns but no rows.
        if (inScope(catalog, schemaPattern)) {
            for (TableInfo t : cloud.engine.getTables())
                if (SqlEngine.matches(tablePattern, t.name))
                    list.add(t);
        }
        return list;
    }

    /**
     * Varargs gather the values into the array that becomes one row. A single String argument, as
     * in getCatalogs, is wrapped into a one-element array.
     */
    private Object[] row(Object... values) {
        return values;
    }

    @Override
    public ResultSet getTables(String catalog, String schemaPattern, String tablePattern, String[] types)
            throws SQLException {
        List<Object[]> rows = new ArrayList<Object[]>();
        // A null types array means all types are wanted. Only the exact, case-sensitive value
        // "TABLE" selects rows, since that is the only type the engine reports; for example
        // {"VIEW"} gives an empty result.
        if (types == null || List.of(types).contains("TABLE")) {
            for (TableInfo t : tables(catalog, schemaPattern, tablePattern))
                rows.add(row(cloud.engine.getCatalog(), cloud.engine.getSchema(), t.name, "TABLE", null, null, null,
                        null, null, null));
        }
        // None of these names ends in '#', so every column, including the null ones, is typed
        // VARCHAR.
        return rows("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,TABLE_TYPE,REMARKS,TYPE_CAT,TYPE_SCHEM,TYPE_NAME,"
                + "SELF_REFERENCING_COL_NAME,REF_GENERATION", rows);
    }

    @Override
    public ResultSet getTableTypes() {
        // A single fixed row, which matches the one type getTables reports.
        return rows("TABLE_TYPE", List.<Object[]>of(row("TABLE")));
    }

    @Override
    public ResultSet getCatalogs() {
        // One row, because the engine has a single catalog.
        return rows("TABLE_CAT", List.<Object[]>of(row(cloud.engine.getCatalog())));
    }

    @Override
    public ResultSet getSchemas() {
        // Delegates with a null catalog and a null schema pattern; whether the schema then matches
        // depends on how SqlEngine.matches treats a null pattern.
        return getSchemas(null, null);
    }

    @Override
    public ResultSet getSchemas(String catalog, String schemaPattern) {
        List<Object[]> rows = new ArrayList<Object[]>();
        // At most one row: the engine's schema paired with its catalog.
        if (inScope(catalog, schemaPattern))
            rows.add(row(cloud.engine.getSchema(), cloud.engine.getCatalog()));
        return rows("TABLE_SCHEM,TABLE_CATALOG", rows);
    }

    @Override
    public ResultSet getColumns(String catalog, String schemaPattern, String tablePattern, String columnPattern)
            throws SQLException {
        // The source supplies each column's length and, by SQL type, its scale and radix.
        MetaDataSource source = cloud.engine.getMetaDataSource();
        List<Object[]> rows = new ArrayList<Object[]>();
        for (TableInfo t : tables(catalog, schemaPattern, tablePattern)) {
            // The index counts every column of the table, including those the column pattern
            // skips, so ORDINAL_POSITION (i + 1) stays the column's real position. For example, if
            // only the third column matches, its row reports 3.
            for (int i = 0; i < t.columns.size(); i++) {
                MetaDataColumn c = t.columns.get(i);
                if (!SqlEngine.matches(columnPattern, c.getName()))
                    continue;
                MetaDataItem item = c.getMetaDataItem();
                // DATA_TYPE reports the item's JDBC type, while scale and radix are looked up by
                // this SQL type. A negative SQL type leaves both DECIMAL_DIGITS and NUM_PREC_RADIX
                // null.
                int type = item.getSqlType();
                // Only VARCHAR and LONGVARCHAR columns get CHAR_OCTET_LENGTH, set to the same
                // value as COLUMN_SIZE; all other columns leave it null.
                boolean text = item.getJdbcType() == Types.VARCHAR || item.getJdbcType() == Types.LONGVARCHAR;
                Integer length = source.getColumnLength(item);
                // The 24 values line up one-to-one with the spec below: the nullable flag feeds
                // both NULLABLE (as columnNullable or columnNoNulls) and IS_NULLABLE ("YES" or
                // "NO"), and IS_AUTOINCREMENT and IS_GENERATEDCOLUMN are always "NO".
                rows.add(row(cloud.engine.getCatalog(), cloud.engine.getSchema(), t.name, c.getName(),
                        item.getJdbcType(), item.getTypeName(), length, null, type < 0 ? null : source.getScale(type),
                        type < 0 ? null : source.getRadix(type), item.isNullable() ? columnNullable : columnNoNulls,
                        null, null, null, null, text ? length : null, i + 1, item.isNullable() ? "YES" : "NO", null,
                        null, null, null, "NO", "NO"));
            }
        }
        // Names ending in '#' become INTEGER columns, which matches the Integer values and the int
        // constants placed in those positions.
        return rows("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,DATA_TYPE#,TYPE_NAME,COLUMN_SIZE#,BUFFER_LENGTH#,"
                + "DECIMAL_DIGITS#,NUM_PREC_RADIX#,NULLABLE#,REMARKS,COLUMN_DEF,SQL_DATA_TYPE#,SQL_DATETIME_SUB#,"
                + "CHAR_OCTET_LENGTH#,ORDINAL_POSITION#,IS_NULLABLE,SCOPE_CATALOG,SCOPE_SCHEMA,SCOPE_TABLE,"
                + "SOURCE_DATA_TYPE#,IS_AUTOINCREMENT,IS_GENERATEDCOLUMN", rows);
    }

    @Override
    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        List<Object[]> rows = new ArrayList<Object[]>();
        // The table argument is used twice: first as a pattern in tables(), then for an exact
        // match below.
        for (TableInfo t : tables(catalog, schema, table)) {
            // Only a table whose name equals the argument, ignoring case, contributes rows. A
            // pattern such as "ORD%" therefore returns nothing unless a table is literally named
            // that, and a null table returns no rows.
            if (!t.name.equalsIgnoreCase(table))
                continue;
            // KEY_SEQ is the key column's 1-based position in the list from keys(), and PK_NAME is
            // left null.
            List<MetaDataColumn> keys = t.keys();
            for (int i = 0; i < keys.size(); i++)
                rows.add(row(cloud.engine.getCatalog(), cloud.engine.getSchema(), t.name, keys.get(i).getName(), i + 1,
                        null));
        }
        return rows("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,KEY_SEQ#,PK_NAME", rows);
    }

    @Override
    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
        // Imported keys are selected by the child table, the one whose columns carry the relation.
        return keys(catalog, schema, table, true);
    }

    @Override
    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
        // Exported keys are selected by the parent table that the relations point to.
        return keys(catalog, schema, table, false);
    }

    /** The relations to a parent the metadata declares on the table's columns (imported) or to it. */
    private ResultSet keys(String catalog, String schema, String table, boolean imported) {
        List<Object[]> rows = new ArrayList<Object[]>();
        // Every table in scope is scanned, because the table argument can only be checked after
        // each relation has been resolved to its parent.
        for (TableInfo t : inScope(catalog, schema) ? cloud.engine.getTables() : List.<TableInfo>of()) {
            for (MetaDataColumn c : t.columns) {
                for (MetaDataItem.Relation r : c.getMetaDataItem().getRelations()) {
                    // The relation names an object; this finds the table holding it, or gives null
                    // when no table does.
                    TableInfo parent = cloud.engine.getTableOfObject(r.object);
                    // A key exists only when the relation points toward a parent, the parent table
                    // was found, and that table has a column for the relation's field. Any other
                    // relation is skipped, so a non-null key also guarantees a non-null parent.
                    MetaDataColumn key = r.toParent && parent != null ? parent.columnOf(r.field) : null;
                    // The table argument is compared case-insensitively against the child for
                    // imported keys and against the parent for exported keys; a null table
                    // argument matches no relation.
                    if (key == null || !(imported ? t : parent).name.equalsIgnoreCase(table))
                        continue;
                    // Each relation is a one-column key, so KEY_SEQ is always 1. FK_NAME is the
                    // relation's name, PK_NAME is null, and the update and delete rules and the
                    // deferrability are fixed values.
                    rows.add(row(cloud.engine.getCatalog(), cloud.engine.getSchema(), parent.name, key.getName(),
                            cloud.engine.getCatalog(), cloud.engine.getSchema(), t.name, c.getName(), 1,
                            importedKeyNoAction, importedKeyNoAction, r.name, null, importedKeyNotDeferrable));
                }
            }
        }
        return rows("PKTABLE_CAT,PKTABLE_SCHEM,PKTABLE_NAME,PKCOLUMN_NAME,FKTABLE_CAT,FKTABLE_SCHEM,FKTABLE_NAME,"
                + "FKCOLUMN_NAME,KEY_SEQ#,UPDATE_RULE#,DELETE_RULE#,FK_NAME,PK_NAME,DEFERRABILITY#", rows);
    }

    /** The adapter's commands (CALL name(args)) that the catalog, schema and name patterns select. */
    private List<MetaDataContainer> procedures(String catalog, String schemaPattern, String pattern)
            throws SQLException {
        List<MetaDataContainer> list = new ArrayList<MetaDataContainer>();
        // Commands get the same scope check as tables, so an out-of-scope catalog or schema yields
        // an empty list.
        if (inScope(catalog, schemaPattern)) {
            for (MetaDataContainer c : cloud.engine.getCommands())
                if (SqlEngine.matches(pattern, c.getName()))
                    list.add(c);
        }
        return list;
    }

    @Override
    public ResultSet getProcedures(String catalog, String schemaPattern, String procedurePattern)
            throws SQLException {
        List<Object[]> rows = new ArrayList<Object[]>();
        // Each command is reported as returning a result, and its name is repeated as
        // SPECIFIC_NAME.
        for (MetaDataContainer c : procedures(catalog, schemaPattern, procedurePattern))
            rows.add(row(cloud.engine.getCatalog(), cloud.engine.getSchema(), c.getName(), null, null, null, null,
                    procedureReturnsResult, c.getName()));
        return rows("PROCEDURE_CAT,PROCEDURE_SCHEM,PROCEDURE_NAME,RESERVED1,RESERVED2,RESERVED3,REMARKS,"
                + "PROCEDURE_TYPE#,SPECIFIC_NAME", rows);
    }

    /** The input parameters of the commands; their result columns are known only when they run. */
    @Override
    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedurePattern,
            String columnPattern) throws SQLException {
        List<Object[]> rows = new ArrayList<Object[]>();
        for (MetaDataContainer c : procedures(catalog, schemaPattern, procedurePattern)) {
            MetaDataFieldBase[] fields = c.getFields();
            // The ordinal counts every field, including those the pattern skips, so a matching
            // third field reports ORDINAL_POSITION 3.
            for (int i = 0; i < fields.length; i++) {
                MetaDataFieldBase f = fields[i];
                if (SqlEngine.matches(columnPattern, f.getName()))
                    rows.add(row(cloud.engine.getCatalog(), cloud.engine.getSchema(), c.getName(), f.getName(),
                            procedureColumnIn, f.getSqlType(), SqlTypeNames.nameOf(f.getSqlType()),
                            f.getPrecision(), null, null, null, procedureNullable, f.getRemarks(0), null, null, null,
                            null, i + 1, "YES", c.getName()));
            }
        }
        return rows("PROCEDURE_CAT,PROCEDURE_SCHEM,PROCEDURE_NAME,COLUMN_NAME,COLUMN_TYPE#,DATA_TYPE#,TYPE_NAME,"
                + "PRECISION#,LENGTH#,SCALE#,RADIX#,NULLABLE#,REMARKS,COLUMN_DEF,SQL_DATA_TYPE#,SQL_DATETIME_SUB#,"
                + "CHAR_OCTET_LENGTH#,ORDINAL_POSITION#,IS_NULLABLE,SPECIFIC_NAME", rows);
    }

    /** The adapter's column types that hold one value. */
    @Override
    public ResultSet getTypeInfo() throws SQLException {
        MetaDataSource s = cloud.engine.getMetaDataSource();
        List<Object[]> rows = new ArrayList<Object[]>();
        // Walks the source's type indexes 0 to getTypeCount() - 1; each index addresses one type
        // across all the getters below.
        for (int i = 0; i < s.getTypeCount(); i++) {
            int type = s.getSqlType(i);
            // A type without a name, or with SQL type OTHER, is left out of the result.
            if (s.getTypeName(i) == null || type == Types.OTHER)
                continue;
            // Character, date and timestamp types get a single quote as both LITERAL_PREFIX and
            // LITERAL_SUFFIX; every other type leaves both null.
            String quote = type == Types.VARCHAR || type == Types.LONGVARCHAR || type == Types.DATE
                    || type == Types.TIMESTAMP ? "'" : null;
            // CASE_SENSITIVE and UNSIGNED_ATTRIBUTE are the strings "true" or "false", or null
            // when the source reports no value. The unsigned value is the negation of isSigned, so
            // a signed type gives "false". FIXED_PREC_SCALE and AUTO_INCREMENT are always "false",
            // and all types are reported nullable and searchable.
            rows.add(row(s.getTypeName(i), type, s.getMaxPrecision(i), quote, quote, null, typeNullable,
                    s.isCaseSensitive(i) == null ? null : String.valueOf(s.isCaseSensitive(i)), typeSearchable, s.isSigned(i) == null ? null
                            : String.valueOf(!s.isSigned(i)), "false", "false", s.getLabel(i), s.getMinimumScale(i),
                    s.getMaxScale(i), null, null, s.getRadix(i)));
        }
        // Rows are sorted by DATA_TYPE ascending. List.sort is stable, so types sharing a code
        // keep the source's order; for example LONGVARCHAR (-1) comes before VARCHAR (12).
        rows.sort((a, b) -> Integer.compare((Integer) a[1], (Integer) b[1]));
        // The columns without '#' are VARCHAR, which is why the boolean-like values above are
        // passed as strings.
        return rows("TYPE_NAME,DATA_TYPE#,PRECISION#,LITERAL_PREFIX,LITERAL_SUFFIX,CREATE_PARAMS,NULLABLE#,"
                + "CASE_SENSITIVE,SEARCHABLE#,UNSIGNED_ATTRIBUTE,FIXED_PREC_SCALE,AUTO_INCREMENT,LOCAL_TYPE_NAME,"
                + "MINIMUM_SCALE#,MAXIMUM_SCALE#,SQL_DATA_TYPE#,SQL_DATETIME_SUB#,NUM_PREC_RADIX#", rows);
    }

    @Override
    public String getDatabaseProductName() {
        return productName;
    }

    @Override
    public String getDatabaseProductVersion() {
        return productVersion;
    }

    @Override
    public int getDatabaseMajorVersion() {
        return majorVersion;
    }

    @Override
    public int getDatabaseMinorVersion() {
        return minorVersion;
    }

    @Override
    public String getDriverName() {
        // The driver's fully qualified class name serves as its name.
        return cloud.driver.getClass().getName();
    }

    @Override
    public String getDriverVersion() {
        // This is the build id read at driver construction; it is null when no build properties
        // were found.
        return cloud.driver.getVersionString();
    }

    @Override
    public int getDriverMajorVersion() {
        // Both driver version parts are parsed from the build id and fall back to 0.
        return cloud.driver.getMajorVersion();
    }

    @Override
    public int getDriverMinorVersion() {
        return cloud.driver.getMinorVersion();
    }

    @Override
    public int getJDBCMajorVersion() {
        // Fixed at JDBC 4.2 together with the minor version below.
        return 4;
    }

    @Override
    public int getJDBCMinorVersion() {
        return 2;
    }

    @Override
    public Connection getConnection() {
        return cloud;
    }

    @Override
    public String getUserName() {
        // Read from the "user" entry of the connection's properties, which CloudDriver.connect
        // fills from the info and the URL.
        return cloud.connectProps.getProperty("user");
    }

    @Override
    public boolean isReadOnly() {
        // Delegates to the connection, so the answer follows any later change of its read-only
        // state.
        return cloud.isReadOnly();
    }

    @Override
    public String getIdentifierQuoteString() {
        return "\"";
    }

    @Override
    public String getCatalogTerm() {
        return "catalog";
    }

    @Override
    public String getSchemaTerm() {
        return "schema";
    }

    @Override
    public String getCatalogSeparator() {
        return ".";
    }

    @Override
    public String getSearchStringEscape() {
        return "";
    }

    @Override
    public boolean allTablesAreSelectable() {
        return true;
    }

    @Override
    public boolean nullsAreSortedLow() {
        return true;
    }

    @Override
    public boolean storesMixedCaseIdentifiers() {
        return true;
    }

    @Override
    public boolean storesMixedCaseQuotedIdentifiers() {
        return true;
    }

    @Override
    public boolean supportsOuterJoins() {
        return true;
    }

    @Override
    public boolean supportsLimitedOuterJoins() {
        return true;
    }

    @Override
    public boolean supportsSchemasInDataManipulation() {
        return true;
    }

    @Override
    public boolean supportsOrderByUnrelated() {
        return true;
    }

    @Override
    public boolean supportsResultSetType(int type) {
        // Only forward-only result sets are supported, and only as read-only, matching the
        // CloudResultSet built by rows().
        return type == ResultSet.TYPE_FORWARD_ONLY;
    }

    @Override
    public boolean supportsResultSetConcurrency(int type, int concurrency) {
        return type == ResultSet.TYPE_FORWARD_ONLY && concurrency == ResultSet.CONCUR_READ_ONLY;
    }

    @Override
    public boolean supportsResultSetHoldability(int holdability) {
        // The only holdability accepted is CLOSE_CURSORS_AT_COMMIT, the same value
        // getResultSetHoldability reports.
        return holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    @Override
    public int getResultSetHoldability() {
        return ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    @Override
    public boolean supportsTransactionIsolationLevel(int level) {
        // TRANSACTION_NONE is the only level accepted, consistent with supportsTransactions
        // returning false.
        return level == Connection.TRANSACTION_NONE;
    }

    @Override
    public int getDefaultTransactionIsolation() {
        return Connection.TRANSACTION_NONE;
    }

    @Override
    public String getURL() {
        return null;
    }

    @Override
    public int getSQLStateType() {
        return sqlStateSQL;
    }

    @Override
    public RowIdLifetime getRowIdLifetime() {
        return RowIdLifetime.ROWID_UNSUPPORTED;
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        // True for any class or interface this object is an instance of.
        return iface.isInstance(this);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this))
            return iface.cast(this);
        // Any other interface fails with the connection's notSupported exception rather than
        // returning null.
        throw notSupported();
    }

    // ---- not supported (answers for what the driver does not do)

    public boolean allProceduresAreCallable() { return true; }
    public boolean nullsAreSortedHigh() { return false; }
    public boolean nullsAreSortedAtStart() { return false; }
    public boolean nullsAreSortedAtEnd() { return false; }
    public boolean usesLocalFiles() { return false; }
    public boolean usesLocalFilePerTable() { return false; }
    public boolean supportsMixedCaseIdentifiers() { return false; }
    public boolean storesUpperCaseIdentifiers() { return false; }
    public boolean storesLowerCaseIdentifiers() { return false; }
    public boolean supportsMixedCaseQuotedIdentifiers() { return false; }
    public boolean storesUpperCaseQuotedIdentifiers() { return false; }
    public boolean storesLowerCaseQuotedIdentifiers() { return false; }
    public String getSQLKeywords() { return ""; }
    public String getNumericFunctions() { return ""; }
    public String getStringFunctions() { return ""; }
    public String getSystemFunctions() { return ""; }
    public String getTimeDateFunctions() { return ""; }
    public String getExtraNameCharacters() { return ""; }
    public boolean supportsAlterTableWithAddColumn() { return false; }
    public boolean supportsAlterTableWithDropColumn() { return false; }
    public boolean supportsColumnAliasing() { return false; }
    public boolean nullPlusNonNullIsNull() { return false; }
    public boolean supportsConvert() { return false; }
    public boolean supportsConvert(int fromType, int toType) { return false; }
    public boolean supportsTableCorrelationNames() { return false; }
    public boolean supportsDifferentTableCorrelationNames() { return false; }
    public boolean supportsExpressionsInOrderBy() { return false; }
    public boolean supportsGroupBy() { return false; }
    public boolean supportsGroupByUnrelated() { return false; }
    public boolean supportsGroupByBeyondSelect() { return false; }
    public boolean supportsLikeEscapeClause() { return false; }
    public boolean supportsMultipleResultSets() { return false; }
    public boolean supportsMultipleTransactions() { return false; }
    public boolean supportsNonNullableColumns() { return false; }
    public boolean supportsMinimumSQLGrammar() { return false; }
    public boolean supportsCoreSQLGrammar() { return false; }
    public boolean supportsExtendedSQLGrammar() { return false; }
    public boolean supportsANSI92EntryLevelSQL() { return false; }
    public boolean supportsANSI92IntermediateSQL() { return false; }
    public boolean supportsANSI92FullSQL() { return false; }
    public boolean supportsIntegrityEnhancementFacility() { return false; }
    public boolean supportsFullOuterJoins() { return false; }
    public String getProcedureTerm() { return "procedure"; }
    public boolean isCatalogAtStart() { return false; }
    public boolean supportsSchemasInProcedureCalls() { return false; }
    public boolean supportsSchemasInTableDefinitions() { return false; }
    public boolean supportsSchemasInIndexDefinitions() { return false; }
    public boolean supportsSchemasInPrivilegeDefinitions() { return false; }
    public boolean supportsCatalogsInDataManipulation() { return false; }
    public boolean supportsCatalogsInProcedureCalls() { return false; }
    public boolean supportsCatalogsInTableDefinitions() { return false; }
    public boolean supportsCatalogsInIndexDefinitions() { return false; }
    public boolean supportsCatalogsInPrivilegeDefinitions() { return false; }
    public boolean supportsPositionedDelete() { return false; }
    public boolean supportsPositionedUpdate() { return false; }
    public boolean supportsSelectForUpdate() { return false; }
    /**
     * True even though these answers sit in this group; it fits getProcedures, which reports the
     * adapter's commands.
     */
    public boolean supportsStoredProcedures() { return true; }
    public boolean supportsSubqueriesInComparisons() { return false; }
    public boolean supportsSubqueriesInExists() { return false; }
    public boolean supportsSubqueriesInIns() { return false; }
    public boolean supportsSubqueriesInQuantifieds() { return false; }
    public boolean supportsCorrelatedSubqueries() { return false; }
    public boolean supportsUnion() { return false; }
    public boolean supportsUnionAll() { return false; }
    public boolean supportsOpenCursorsAcrossCommit() { return false; }
    public boolean supportsOpenCursorsAcrossRollback() { return false; }
    public boolean supportsOpenStatementsAcrossCommit() { return false; }
    public boolean supportsOpenStatementsAcrossRollback() { return false; }
    /**
     * Every limit from here on is reported as 0, which under JDBC means no limit or an unknown
     * limit.
     */
    public int getMaxBinaryLiteralLength() { return 0; }
    public int getMaxCharLiteralLength() { return 0; }
    public int getMaxColumnNameLength() { return 0; }
    public int getMaxColumnsInGroupBy() { return 0; }
    public int getMaxColumnsInIndex() { return 0; }
    public int getMaxColumnsInOrderBy() { return 0; }
    public int getMaxColumnsInSelect() { return 0; }
    public int getMaxColumnsInTable() { return 0; }
    public int getMaxConnections() { return 0; }
    public int getMaxCursorNameLength() { return 0; }
    public int getMaxIndexLength() { return 0; }
    public int getMaxSchemaNameLength() { return 0; }
    public int getMaxProcedureNameLength() { return 0; }
    public int getMaxCatalogNameLength() { return 0; }
    public int getMaxRowSize() { return 0; }
    public boolean doesMaxRowSizeIncludeBlobs() { return false; }
    public int getMaxStatementLength() { return 0; }
    public int getMaxStatements() { return 0; }
    public int getMaxTableNameLength() { return 0; }
    public int getMaxTablesInSelect() { return 0; }
    public int getMaxUserNameLength() { return 0; }
    public boolean supportsTransactions() { return false; }
    public boolean supportsDataDefinitionAndDataManipulationTransactions() { return false; }
    public boolean supportsDataManipulationTransactionsOnly() { return false; }
    public boolean dataDefinitionCausesTransactionCommit() { return false; }
    public boolean dataDefinitionIgnoredInTransactions() { return false; }
    /**
     * Catalog queries outside tables, columns, keys, procedures and types throw the connection's
     * notSupported exception instead of returning an empty result.
     */
    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException { throw notSupported(); }
    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { throw notSupported(); }
    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException { throw notSupported(); }
    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException { throw notSupported(); }
    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException { throw notSupported(); }
    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException { throw notSupported(); }
    public boolean ownUpdatesAreVisible(int type) { return false; }
    public boolean ownDeletesAreVisible(int type) { return false; }
    public boolean ownInsertsAreVisible(int type) { return false; }
    public boolean othersUpdatesAreVisible(int type) { return false; }
    public boolean othersDeletesAreVisible(int type) { return false; }
    public boolean othersInsertsAreVisible(int type) { return false; }
    public boolean updatesAreDetected(int type) { return false; }
    public boolean deletesAreDetected(int type) { return false; }
    public boolean insertsAreDetected(int type) { return false; }
    public boolean supportsBatchUpdates() { return false; }
    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException { throw notSupported(); }
    public boolean supportsSavepoints() { return false; }
    public boolean supportsNamedParameters() { return false; }
    public boolean supportsMultipleOpenResults() { return false; }
    /**
     * True here, while generatedKeyAlwaysReturned below is false.
     */
    public boolean supportsGetGeneratedKeys() { return true; }
    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException { throw notSupported(); }
    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { throw notSupported(); }
    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException { throw notSupported(); }
    public boolean locatorsUpdateCopy() { return false; }
    public boolean supportsStatementPooling() { return false; }
    public boolean supportsStoredFunctionsUsingCallSyntax() { return false; }
    public boolean autoCommitFailureClosesAllResultSets() { return false; }
    public ResultSet getClientInfoProperties() throws SQLException { throw notSupported(); }
    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException { throw notSupported(); }
    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException { throw notSupported(); }
    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException { throw notSupported(); }
    public boolean generatedKeyAlwaysReturned() { return false; }
}
