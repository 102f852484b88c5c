/*
 * Runs SQL for one JDBC connection against an adapter loaded by class name. open builds the
 * adapter's session, settings, metadata and query connection, fills the metadata cache through
 * Store and reads it back, then parses the adapter's name map into the tables and objects maps.
 * execute dispatches a parsed statement by kind. A SELECT goes through the inner Query, which
 * resolves names, turns WHERE into a Clause tree, builds a QueryNode with at most one joined table
 * as child or nested node, and wraps the adapter's reader in cursors for sorting and OFFSET/LIMIT.
 * INSERT, UPDATE and DELETE become one WriteBatch, with UPDATE and DELETE first running a SELECT
 * of the matching keys, and CALL runs an adapter command. connection and source stay null until
 * open succeeds, so open must come first.
 */
package com.ellefen.lanlaren.sql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import com.ellefen.lanlaren.adapter.AdapterConnection;
import com.ellefen.lanlaren.adapter.AdapterContext;
import com.ellefen.lanlaren.adapter.AdapterRecord;
import com.ellefen.lanlaren.adapter.AdapterRoot;
import com.ellefen.lanlaren.adapter.BaseSettings;
import com.ellefen.lanlaren.adapter.CommandResult;
import com.ellefen.lanlaren.adapter.RightNowSession;
import com.ellefen.lanlaren.adapter.RowReader;
import com.ellefen.lanlaren.adapter.WriteBatch;
import com.ellefen.lanlaren.adapter.metadata.ClassMapping;
import com.ellefen.lanlaren.adapter.metadata.MetaDataClassBase;
import com.ellefen.lanlaren.adapter.metadata.MetaDataColumn;
import com.ellefen.lanlaren.adapter.metadata.MetaDataContainer;
import com.ellefen.lanlaren.adapter.metadata.MetaDataField;
import com.ellefen.lanlaren.adapter.metadata.MetaDataFieldBase;
import com.ellefen.lanlaren.adapter.metadata.MetaDataItem;
import com.ellefen.lanlaren.adapter.metadata.MetaDataNode;
import com.ellefen.lanlaren.adapter.metadata.MetaDataRequest;
import com.ellefen.lanlaren.adapter.metadata.MetaDataRoot;
import com.ellefen.lanlaren.adapter.metadata.MetaDataSource;
import com.ellefen.lanlaren.adapter.query.AndClause;
import com.ellefen.lanlaren.adapter.query.Clause;
import com.ellefen.lanlaren.adapter.query.ColumnClause;
import com.ellefen.lanlaren.adapter.query.ComparisonClause;
import com.ellefen.lanlaren.adapter.query.InClause;
import com.ellefen.lanlaren.adapter.query.IsNotNullClause;
import com.ellefen.lanlaren.adapter.query.IsNullClause;
import com.ellefen.lanlaren.adapter.query.NestedQueryNode;
import com.ellefen.lanlaren.adapter.query.NotClause;
import com.ellefen.lanlaren.adapter.query.OrClause;
import com.ellefen.lanlaren.adapter.query.QueryNode;
import com.ellefen.lanlaren.adapter.query.QueryReference;
import com.ellefen.lanlaren.error.AdapterException;
import com.ellefen.lanlaren.error.ErrorFactory;
import com.ellefen.lanlaren.sql.lib.CacheStore;
import com.ellefen.lanlaren.sql.persist.PersistConfig;
import com.ellefen.lanlaren.sql.types.BinaryData;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.DateValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NotExpression;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.SignedExpression;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.TimeKeyExpression;
import net.sf.jsqlparser.expression.TimestampValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.ComparisonOperator;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.execute.Execute;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.statement.update.UpdateSet;

/**
 * The SQL engine of one JDBC connection. It opens the adapter the connection's settings name,
 * builds the adapter's metadata cache, keeps its tables and columns under their SQL names, and
 * runs statements on the adapter: a SELECT becomes the adapter's query tree (filter pushed down,
 * a join along a relation of the metadata as a child or nested node); the engine sorts and cuts
 * the rows it reads.
 */
public class SqlEngine implements AdapterContext, AdapterContext.StatementInfo, SqlStorage {
    /** MetaDataColumn flag of a column that never holds null. */
    public static final int NOT_NULL = 32;

    /**
     * Connection properties, read for the adapter name, connection string, options, catalog,
     * schema, cache folder and cache id.
     */
    private final PersistConfig config;
    private final AdapterContext.ConnectionInfo connectionInfo;
    /**
     * The metadata cache the adapter writes into and open reads back; it is kept in memory unless
     * cloudpersistenceinfo names a folder.
     */
    private final Store store;
    /**
     * Stays null until open succeeds; close checks for that.
     */
    private AdapterConnection connection;
    private MetaDataSource source;
    /** Tables by upper-cased SQL name (in name order), and by the adapter's object name. */
    private final TreeMap<String, TableInfo> tables = new TreeMap<String, TableInfo>();
    /**
     * Keyed by the adapter class name exactly, case kept. tables is keyed upper-case instead, so
     * SQL name lookups ignore case.
     */
    private final HashMap<String, TableInfo> objects = new HashMap<String, TableInfo>();
    /**
     * Filled by the first getCommands call and reused for every CALL after it.
     */
    private MetaDataContainer[] commands;

    public SqlEngine(PersistConfig config, AdapterContext.ConnectionInfo connectionInfo) {
        this.config = config;
        this.connectionInfo = connectionInfo;
        // A missing folder property makes Store keep its entries in memory.
        String folder = config.getProperty("cloudpersistenceinfo");
        this.store = new Store(folder == null ? null : new File(folder));
    }

    /** Opens the adapter with the connection string plus the secret, and reads its tables. */
    public void open(String secret) throws SQLException {
        // The adapter class is derived from this name: for a value Foo, open loads
        // com.ellefen.lanlaren.adapter.foo.FooAdapter and calls its constructor that takes the
        // catalog name. A missing property fails at toLowerCase and is reported through the
        // RuntimeException branch.
        String name = config.getProperty("cloudadapter");
        try {
            AdapterRoot adapter = (AdapterRoot) Class.forName("com.ellefen.lanlaren.adapter." + name.toLowerCase()
                    + "." + name + "Adapter").getConstructor(String.class).newInstance(getCatalog());
            // The secret is appended directly after the connection string; no separator is added
            // here.
            RightNowSession session = adapter.openSession(config.getProperty("cloudconnectionstring", "") + secret);
            BaseSettings settings = adapter.openConnection(config.getProperty("cloudconfigoptions", ""));
            // The metadata source is created from the settings before the query connection, which
            // receives it wrapped in a MetaDataRoot; the connection is opened only after that.
            source = adapter.createMetadata(settings);
            connection = adapter.createQuery(this, session, new MetaDataRoot(source));
            connection.open(settings);
            // Cache entry name: the persistence id, or the catalog when no id is set, followed by
            // .xml.
            String entry = config.getProperty("cloudpersistenceid", getCatalog()) + ".xml";
            // cacheMetaData gets this engine as the cache holder, along with the dirty flag of the
            // settings. The same entry is then read back from the store into source, so the store
            // must hold it after this call.
            source.cacheMetaData(connection, entry, this, settings.isDirty(), null);
            try (InputStream in = store.openInput(entry)) {
                source.load(in);
            }
            // The adapter writes the SQL name map into memory, and readNames parses it as UTF-8
            // text.
            ByteArrayOutputStream names = new ByteArrayOutputStream();
            connection.writeMetadata(source, null, settings, names);
            readNames(names.toString(StandardCharsets.UTF_8));
        } catch (AdapterException e) {
            throw error(e);
        } catch (IOException e) {
            // I/O errors on the cache entry are reported as CACHE_IO_ERROR, with the IOException
            // as cause.
            throw error(ErrorFactory.wrapException(ErrorFactory.CACHE_IO_ERROR, e));
        } catch (ReflectiveOperationException e) {
            // A missing or unloadable adapter class gives state 08001, the
            // connection-establishment class, rather than an adapter code.
            throw new SQLException(e.toString(), "08001", e);
        } catch (RuntimeException e) {
            // a reply the adapter cannot read
            throw error(ErrorFactory.wrapException(ErrorFactory.GENERAL_ERROR, e));
        }
    }

    /** The name map MetaDataBase.writeMetadata writes: T index name, then C index name per column. */
    private void readNames(String map) {
        // Each C line attaches to the last T line seen, so a table's line must come before its
        // columns.
        TableInfo table = null;
        for (String line : map.split("\n")) {
            // Tab-separated fields are kind, item index and SQL name. For example, "T\t3\tOrders"
            // makes a table Orders from source item 3, stored under key ORDERS.
            String[] f = line.split("\t");
            if (f[0].equals("T")) {
                table = new TableInfo(f[2], source.getItem(Integer.parseInt(f[1])));
                tables.put(f[2].toUpperCase(), table);
                objects.put(table.cls.getName(), table);
            } else if (f[0].equals("C")) {
                // A column's index is looked up within its table's class, not in source.
                MetaDataItem item = table.cls.getItem(Integer.parseInt(f[1]));
                // Items that are not nullable get the NOT_NULL flag 32; nullable ones get 0.
                table.columns.add(new MetaDataColumn(item, f[2], item.isNullable() ? 0 : NOT_NULL, false));
            }
        }
    }

    public void close() throws SQLException {
        try {
            // Closing before open does nothing.
            if (connection != null)
                connection.close();
        } catch (AdapterException e) {
            throw error(e);
        }
    }

    public String getCatalog() {
        // The catalog also names the default cache entry and is passed to the adapter's
        // constructor.
        return config.getProperty("database");
    }

    public String getSchema() {
        // The only schema name that scope accepts as a qualifier.
        return config.getProperty("cloudschema");
    }

    public MetaDataSource getMetaDataSource() {
        return source;
    }

    public List<TableInfo> getTables() {
        // A copy in upper-case name order, so callers cannot change the map.
        return new ArrayList<TableInfo>(tables.values());
    }

    /** The table of an adapter object name, or null when it is not mapped. */
    public TableInfo getTableOfObject(String objectName) {
        return objects.get(objectName);
    }

    @Override
    public StatementInfo getStatement() {
        // The engine itself serves as the statement info the adapter asks for.
        return this;
    }

    @Override
    public ConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }

    /** The engine sends a batch as it is; the number of calls it takes is not used. */
    @Override
    public void setBatchLimit(int calls) {
    }

    @Override
    public CacheStore getCacheStore() {
        // The store the adapter writes its metadata cache through.
        return store;
    }

    public static SQLException error(AdapterException e) {
        // Unsupported-operation errors (0A000) map to the JDBC subclass so callers can tell them
        // apart; message, state, code and cause all carry over.
        if ("0A000".equals(e.getSqlState()))
            return new SQLFeatureNotSupportedException(e.getMessage(), e.getSqlState(), e.getErrorCode(), e);
        return new SQLException(e.getMessage(), e.getSqlState(), e.getErrorCode(), e);
    }

    private static SQLException error(int code, Object... args) {
        return error(ErrorFactory.create(code, args));
    }

    /** Parses a statement; text the parser does not take is a syntax error. */
    public Statement parse(String sql) throws SQLException {
        try {
            // the JDBC escape {call name(args)} is CALL name(args)
            return CCJSqlParserUtil.parse(sql.replaceFirst("(?is)^\\s*\\{\\s*(call\\s.*)}\\s*$", "$1"));
        } catch (JSQLParserException e) {
            // The parser's nested cause holds the more specific text. Only its first line is kept,
            // and a leading exception class name such as "pkg.ParseException: " is removed.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            throw error(ErrorFactory.SYNTAX_ERROR,
                    String.valueOf(cause.getMessage()).split("\n")[0].replaceFirst("^[\\w.]+Exception: ", ""));
        }
    }

    /**
     * Runs a parsed statement with the parameter values (index 0 holds parameter 1). maxRows 0 sets
     * no limit of the caller's own.
     */
    public Result execute(Statement statement, Object[] params, int maxRows) throws SQLException {
        // Only a plain SELECT is run here; set operations and other select forms fall through to
        // the unsupported error.
        if (statement instanceof PlainSelect)
            return new Query(params).run((PlainSelect) statement, maxRows);
        if (statement instanceof Insert || statement instanceof Update || statement instanceof Delete)
            return write(statement, params);
        // Only the CALL form of Execute is taken; other execute forms are refused.
        if (statement instanceof Execute && ((Execute) statement).getExecType() == Execute.ExecType.CALL)
            return call((Execute) statement, params);
        // Any other statement kind is refused, with its class simple name as the message text.
        throw error(ErrorFactory.UNSUPPORTED_OPERATION, statement.getClass().getSimpleName());
    }

    /**
     * INSERT, UPDATE or DELETE as the adapter's WriteBatch (operation 1 insert, 2 delete, 3 update);
     * UPDATE and DELETE first select the keys of the rows their WHERE matches. Inserted rows come
     * back with their generated keys.
     */
    private Result write(Statement statement, Object[] params) throws SQLException {
        // The verb is the parser class name upper-cased, e.g. UPDATE, and is used in error
        // messages.
        String verb = statement.getClass().getSimpleName().toUpperCase();
        // Read-only connections reject writes before any name is resolved.
        if (connectionInfo.isReadOnly())
            throw error(ErrorFactory.READ_ONLY, verb);
        // The Query supplies scope, resolve and value for name lookup and literal conversion, even
        // though no SELECT runs for an insert.
        Query q = new Query(params);
        List<MetaDataColumn> columns = new ArrayList<MetaDataColumn>();
        List<Object[]> rows = new ArrayList<Object[]>();
        WriteBatch batch = new WriteBatch();
        TableInfo table;
        List<MetaDataColumn> keys;
        if (statement instanceof Insert) {
            Insert insert = (Insert) statement;
            // INSERT ... SELECT has no values list and is refused.
            if (insert.getValues() == null)
                throw error(ErrorFactory.UNSUPPORTED_OPERATION, insert.toString());
            batch.operation = 1;
            table = q.scope(insert.getTable()).table;
            keys = table.keys();
            // Without a column list, values map to all of the table's columns in name-map order.
            if (insert.getColumns() == null)
                columns.addAll(table.columns);
            else
                for (Column c : insert.getColumns())
                    columns.add(q.resolve(c).column);
            // given counts the columns the statement supplies values for; a key column added below
            // is not counted, and its cell stays null.
            int given = columns.size();
            // the writer puts the generated key into the row's first key column
            if (!keys.isEmpty() && !columns.contains(keys.get(0)))
                columns.add(keys.get(0));
            ExpressionList<?> values = insert.getValues().getExpressions();
            // A single parenthesised list is one row. Otherwise each element is a row, which is
            // either a list (multi-row VALUES) or a single expression.
            for (Object r : values instanceof ParenthesedExpressionList ? List.of(values) : values) {
                List<?> list = r instanceof ExpressionList ? (List<?>) r : List.of(r);
                // Each row must supply exactly as many values as the given columns; a three-value
                // row for two columns raises INVALID_COLUMN_COUNT (21S01).
                if (list.size() != given)
                    throw error(ErrorFactory.INVALID_COLUMN_COUNT);
                Object[] row = new Object[columns.size()];
                for (int i = 0; i < given; i++)
                    row[i] = q.value(unwrap((Expression) list.get(i)), new ColumnClause(columns.get(i)));
                rows.add(row);
            }
        } else {
            Table t = statement instanceof Update ? ((Update) statement).getTable() : ((Delete) statement).getTable();
            table = q.scope(t).table;
            keys = table.keys();
            // Without key columns no row can be addressed, so UPDATE and DELETE are refused.
            if (keys.isEmpty())
                throw error(ErrorFactory.UNSUPPORTED_OPERATION, verb + " of " + table.name);
            // Row layout for update and delete: the key values first, then the SET columns in
            // statement order.
            columns.addAll(keys);
            List<Object> set = new ArrayList<Object>();
            if (statement instanceof Update) {
                batch.operation = 3;
                for (UpdateSet u : ((Update) statement).getUpdateSets()) {
                    for (int i = 0; i < u.getColumns().size(); i++) {
                        columns.add(q.resolve(u.getColumn(i)).column);
                        // The SET value is converted for the column just added, which is the last
                        // in columns.
                        set.add(q.value(unwrap(u.getValue(i)), new ColumnClause(columns.get(columns.size() - 1))));
                    }
                }
            } else {
                batch.operation = 2;
            }
            // A SELECT of the key columns with the statement's own WHERE finds the rows to change;
            // with no WHERE, every row matches.
            PlainSelect select = new PlainSelect().withFromItem(t).withWhere(
                    statement instanceof Update ? ((Update) statement).getWhere() : ((Delete) statement).getWhere());
            for (MetaDataColumn k : keys)
                select.addSelectItem(new Column("\"" + k.getName() + "\""));
            // A fresh Query keeps this select's table refs apart from q's; maxRows 0 sets no
            // limit, and the cursor closes its reader when it runs out.
            Cursor matched = new Query(params).run(select, 0).rows;
            for (Object[] key; (key = matched.next()) != null;) {
                // Every matched row gets the same SET values appended after its keys.
                List<Object> row = new ArrayList<Object>(List.of(key));
                row.addAll(set);
                rows.add(row.toArray());
            }
        }
        batch.request = request(table, keys);
        batch.columns = columns.toArray(new MetaDataColumn[0]);
        // The array has at least one slot, so a table with no keys gets [-1].
        batch.keyIndexes = new int[Math.max(1, keys.size())];
        for (int i = 0; i < batch.keyIndexes.length; i++)
            batch.keyIndexes[i] = keys.isEmpty() ? -1 : columns.indexOf(keys.get(i));
        batch.rows = rows.toArray(new Object[0][]);
        // A result with null columns carries only the count.
        Result result = new Result(null, (Cursor) null);
        try {
            // The adapter's returned count becomes the update count.
            result.updateCount = connection.executeBatch(batch);
        } catch (AdapterException e) {
            throw error(e);
        } catch (RuntimeException e) {
            // a value the adapter cannot write
            throw error(ErrorFactory.wrapException(ErrorFactory.GENERAL_ERROR, e));
        }
        // Errors the batch collected per row are raised after the call, and only the first of
        // them.
        if (!batch.getErrors().isEmpty())
            throw error(batch.getErrors().get(0).toException());
        if (batch.operation == 1 && !keys.isEmpty()) {
            List<Object[]> generated = new ArrayList<Object[]>();
            // Reads the first key cell of each row, where the writer puts the generated key.
            for (Object[] row : batch.rows)
                generated.add(new Object[] { row[batch.keyIndexes[0]] });
            // The generated keys form a one-column result, labelled with the first key column's
            // name.
            result.generatedKeys = new Result(
                    new ResultColumn[] { resultColumn(table, keys.get(0), keys.get(0).getName()) }, generated);
        }
        return result;
    }

    /** The adapter's commands (reports and procedures), read once. */
    public MetaDataContainer[] getCommands() throws SQLException {
        if (commands == null) {
            try {
                // A failed read is not cached: commands stays null, and the next call tries again.
                commands = connection.getCommands();
            } catch (AdapterException e) {
                throw error(e);
            }
        }
        return commands;
    }

    /** CALL name(args): runs the adapter's command of that name; its rows are the result. */
    private Result call(Execute call, Object[] params) throws SQLException {
        // Any prefix up to the last dot is dropped and quotes are removed; for example, s."Report"
        // gives Report.
        String name = unquote(call.getName().substring(call.getName().lastIndexOf('.') + 1));
        MetaDataContainer command = null;
        for (MetaDataContainer c : getCommands())
            if (c.getName().equalsIgnoreCase(name))
                command = c;
        if (command == null)
            throw error(ErrorFactory.PROCEDURE_NOT_FOUND, call.getName());
        MetaDataFieldBase[] fields = command.getFields();
        List<?> given = call.getExprList() == null ? List.of() : call.getExprList();
        // Fewer arguments than fields is allowed; the missing ones stay null.
        if (given.size() > fields.length)
            throw error(ErrorFactory.PARAMETER_COUNT, command.getName(), fields.length);
        Object[] args = new Object[fields.length];
        Query q = new Query(params);
        for (int i = 0; i < given.size(); i++)
            args[i] = convert(q.value(unwrap((Expression) given.get(i)), null), fields[i].getSqlType(),
                    fields[i].getName());
        CommandResult rows;
        ResultColumn[] columns;
        try {
            // All fields are passed, with args sized to match them.
            rows = connection.executeCommand(command, fields, args);
            columns = new ResultColumn[rows.getColumnCount()];
            for (int i = 0; i < columns.length; i++)
                columns[i] = new ResultColumn(rows.getColumnName(i), rows.getColumnName(i), command.getName(),
                        rows.getColumnType(i), SqlTypeNames.nameOf(rows.getColumnType(i)),
                        rows.getColumnDisplaySize(i), rows.getScale(i), true);
        } catch (AdapterException e) {
            throw error(e);
        } catch (RuntimeException e) {
            // a reply the adapter cannot read
            throw error(ErrorFactory.wrapException(ErrorFactory.GENERAL_ERROR, e));
        }
        // The cursor reads the command's rows lazily, with one getObject per column, and turns
        // adapter errors into SQLException.
        return new Result(columns, new Cursor() {
            @Override
            public Object[] next() throws SQLException {
                try {
                    if (!rows.next())
                        return null;
                    Object[] row = new Object[columns.length];
                    for (int i = 0; i < row.length; i++)
                        row[i] = rows.getObject(i);
                    return row;
                } catch (AdapterException e) {
                    throw error(e);
                }
            }

            @Override
            public void close() throws SQLException {
                try {
                    rows.close();
                } catch (AdapterException e) {
                    throw error(e);
                }
            }
        });
    }

    /** The adapter's request for a table, naming its key columns. */
    MetaDataRequest request(TableInfo table, List<MetaDataColumn> keys) {
        // The request carries the schema, the SQL table name, the class and the given key columns
        // as an array.
        return new MetaDataRequest(getSchema(), table.name, table.cls, keys.toArray(new MetaDataColumn[0]));
    }

    /** A result column of a table's column. */
    ResultColumn resultColumn(TableInfo table, MetaDataColumn column, String label) {
        MetaDataItem item = column.getMetaDataItem();
        // A length or scale the source does not give becomes 0 in the result column.
        Integer length = source.getColumnLength(item);
        // A negative item SQL type skips the scale lookup.
        Integer scale = item.getSqlType() < 0 ? null : source.getScale(item.getSqlType());
        return new ResultColumn(label, column.getName(), table.name, item.getJdbcType(), item.getTypeName(),
                length == null ? 0 : length, scale == null ? 0 : scale, item.isNullable());
    }

    /** A table: its SQL name, the adapter's class and the columns under their SQL names. */
    public static final class TableInfo {
        public final String name;
        public final MetaDataClassBase cls;
        /**
         * Filled by readNames in name-map order, which is the order that * and an INSERT without
         * columns use.
         */
        public final List<MetaDataColumn> columns = new ArrayList<MetaDataColumn>();

        TableInfo(String name, MetaDataClassBase cls) {
            this.name = name;
            this.cls = cls;
        }

        /**
         * Matches SQL names without regard to case; the first match wins.
         */
        public MetaDataColumn column(String name) {
            for (MetaDataColumn c : columns)
                if (c.getName().equalsIgnoreCase(name))
                    return c;
            return null;
        }

        /**
         * Matches the adapter item name exactly, case included.
         */
        public MetaDataColumn columnOf(String itemName) {
            for (MetaDataColumn c : columns)
                if (c.getMetaDataItem().getName().equals(itemName))
                    return c;
            return null;
        }

        /** The key columns in key order. */
        public List<MetaDataColumn> keys() {
            // Columns with a negative key ordinal are not keys. For example, ordinals Part 1 and
            // Id 0 give [Id, Part], whatever their column order.
            List<MetaDataColumn> keys = new ArrayList<MetaDataColumn>();
            for (MetaDataColumn c : columns)
                if (c.getMetaDataItem().getKeyOrdinal() >= 0)
                    keys.add(c);
            keys.sort(Comparator.comparingInt(c -> c.getMetaDataItem().getKeyOrdinal()));
            return keys;
        }
    }

    /** A column of a result: its label, SQL name, table and type. */
    public static final class ResultColumn {
        public final String label;
        public final String name;
        public final String table;
        public final int type;
        public final String typeName;
        public final int precision;
        public final int scale;
        public final boolean nullable;

        public ResultColumn(String label, String name, String table, int type, String typeName, int precision,
                int scale, boolean nullable) {
            this.label = label;
            this.name = name;
            this.table = table;
            this.type = type;
            this.typeName = typeName;
            this.precision = precision;
            this.scale = scale;
            this.nullable = nullable;
        }

        /** A column of a catalog result (DatabaseMetaData). */
        public ResultColumn(String name, int type) {
            // Catalog columns use the name as label, have no table and zero precision and scale,
            // and are nullable.
            this(name, name, null, type, SqlTypeNames.nameOf(type), 0, 0, true);
        }
    }

    /** Rows of a result, read forward; next returns null after the last row. */
    public interface Cursor {
        Object[] next() throws SQLException;

        /**
         * Closing is optional; list-backed cursors hold nothing to release.
         */
        default void close() throws SQLException {
        }
    }

    /** The columns and rows of a query, or (columns null) the row count of a statement. */
    public static final class Result {
        public final ResultColumn[] columns;
        public final Cursor rows;
        /**
         * -1 means no count, as for queries; write sets it from the batch result.
         */
        public int updateCount = -1;
        /** The keys an INSERT generated. */
        public Result generatedKeys;

        public Result(ResultColumn[] columns, Cursor rows) {
            this.columns = columns;
            this.rows = rows;
        }

        /** A result of rows held in a list. */
        public Result(ResultColumn[] columns, List<Object[]> rows) {
            // The anonymous cursor walks the list by index; the rows are handed out as they are
            // held.
            this(columns, new Cursor() {
                int next;

                @Override
                public Object[] next() {
                    // After the last row it keeps returning null.
                    return next < rows.size() ? rows.get(next++) : null;
                }
            });
        }
    }

    /** A table a query names, with the columns its node reads. */
    private static final class Ref {
        final TableInfo table;
        final String alias;
        /**
         * The select list of this table's node; a column's index here is the position its value is
         * read from.
         */
        final List<MetaDataColumn> read = new ArrayList<MetaDataColumn>();

        Ref(TableInfo table, String alias) {
            this.table = table;
            this.alias = alias;
        }

        /**
         * Adds a column once and returns its position. A repeated column returns its first
         * position, so a column selected twice is read once.
         */
        int add(MetaDataColumn column) {
            int i = read.indexOf(column);
            if (i < 0) {
                read.add(column);
                i = read.size() - 1;
            }
            return i;
        }

        MetaDataField[] fields() {
            MetaDataField[] fields = new MetaDataField[read.size()];
            // Fields are built in read order, matching the positions add returned.
            for (int i = 0; i < fields.length; i++)
                fields[i] = new MetaDataField(read.get(i).getMetaDataItem());
            return fields;
        }
    }

    /** A column of the query's rows: where it is read and how it is labelled. */
    private static final class Out {
        final Ref ref;
        final MetaDataColumn column;
        final String label;
        /**
         * Position in the ref's read list, set by node before any row is read.
         */
        int pos;

        Out(Ref ref, MetaDataColumn column, String label) {
            this.ref = ref;
            this.column = column;
            this.label = label;
        }
    }

    /** One run of a SELECT. */
    private final class Query {
        /**
         * Parameter values by 0-based index, or null when there are none.
         */
        final Object[] params;
        final List<Ref> refs = new ArrayList<Ref>();
        final List<Out> out = new ArrayList<Out>();
        Ref root;
        /**
         * The joined table, null for a single-table query; root is the FROM table.
         */
        Ref other;
        /**
         * True when the joined table refers to the root, so it is read as a child node through a
         * nested reader; false when it is read as a nested reference.
         */
        boolean child;
        /**
         * LEFT JOIN: root rows with no child rows are kept.
         */
        boolean outer;
        /**
         * The referring column of the relation that relates found; it builds the child node's
         * relation.
         */
        MetaDataColumn relationColumn;

        Query(Object[] params) {
            this.params = params;
        }

        Result run(PlainSelect ps, int maxRows) throws SQLException {
            // Clauses the engine cannot run are refused before any table is resolved.
            if (ps.getDistinct() != null || ps.getGroupBy() != null || ps.getHaving() != null || ps.getFetch() != null
                    || ps.getIntoTables() != null || ps.getTop() != null || ps.getWithItemsList() != null)
                throw error(ErrorFactory.UNSUPPORTED_OPERATION, ps.toString());
            // FROM is scoped before the joins and select items, because resolve searches refs in
            // the order they were added.
            root = scope(ps.getFromItem());
            if (ps.getJoins() != null)
                join(ps.getJoins());
            for (SelectItem<?> item : ps.getSelectItems()) {
                Expression e = item.getExpression();
                // t.* expands in the table's column order, with the SQL names as labels.
                if (e instanceof AllTableColumns) {
                    Ref ref = ref(((AllTableColumns) e).getTable().getName());
                    for (MetaDataColumn c : ref.table.columns)
                        out.add(new Out(ref, c, c.getName()));
                } else if (e instanceof AllColumns) {
                    // * expands every table in FROM order, root first.
                    for (Ref ref : refs)
                        for (MetaDataColumn c : ref.table.columns)
                            out.add(new Out(ref, c, c.getName()));
                } else if (e instanceof Column) {
                    Out o = resolve((Column) e);
                    // An alias label is unquoted; otherwise the column's stored SQL name is used,
                    // not the name as written.
                    out.add(new Out(o.ref, o.column, item.getAlias() != null ? unquote(item.getAlias().getName())
                            : o.column.getName()));
                } else {
                    throw error(ErrorFactory.UNSUPPORTED_OPERATION, e.toString());
                }
            }
            // visible is the select-list size. ORDER BY may append hidden columns after it, which
            // the rows still carry but the result columns do not describe.
            int visible = out.size();
            List<int[]> order = new ArrayList<int[]>();
            if (ps.getOrderByElements() != null) {
                for (OrderByElement o : ps.getOrderByElements())
                    order.add(new int[] { orderIndex(o.getExpression(), visible), o.isAsc() ? 1 : -1 });
            }
            long offset = 0;
            long limit = -1;
            if (ps.getLimit() != null) {
                if (ps.getLimit().getRowCount() != null)
                    limit = number(ps.getLimit().getRowCount());
                if (ps.getLimit().getOffset() != null)
                    offset = number(ps.getLimit().getOffset());
            }
            // An OFFSET clause replaces an offset given inside LIMIT.
            if (ps.getOffset() != null)
                offset = number(ps.getOffset().getOffset());
            // Examples: LIMIT 500 with maxRows 100 gives 100; no LIMIT with maxRows 100 gives 100;
            // maxRows 0 leaves the limit as it is.
            if (maxRows > 0 && (limit < 0 || limit > maxRows))
                limit = maxRows;
            // The filter only resolves columns; it adds nothing to out or to the read lists.
            Clause filter = ps.getWhere() == null ? null : clause(ps.getWhere());

            ResultColumn[] columns = new ResultColumn[visible];
            for (int i = 0; i < visible; i++)
                columns[i] = resultColumn(out.get(i).ref.table, out.get(i).column, out.get(i).label);
            // Without ORDER BY, the adapter can stop after offset + limit rows; for example,
            // OFFSET 10 LIMIT 5 reads at most 15. With ORDER BY or no limit, every row is read,
            // since sorting needs them all.
            Cursor rows = read(node(filter), order.isEmpty() && limit >= 0 ? (int) Math.min(offset + limit,
                    Integer.MAX_VALUE) : 0);
            if (!order.isEmpty())
                rows = sort(rows, order);
            // OFFSET and LIMIT apply after the sort.
            return new Result(columns, cut(rows, offset, limit));
        }

        Ref scope(FromItem item) throws SQLException {
            // Only plain tables are taken, not subqueries or other from items.
            if (!(item instanceof Table))
                throw error(ErrorFactory.UNSUPPORTED_OPERATION, String.valueOf(item));
            Table t = (Table) item;
            String schema = t.getSchemaName();
            // A schema qualifier must equal the engine's schema, ignoring case; any other schema
            // means the table is not found.
            TableInfo info = schema == null || unquote(schema).equalsIgnoreCase(getSchema())
                    ? tables.get(unquote(t.getName()).toUpperCase()) : null;
            if (info == null)
                throw error(ErrorFactory.TABLE_NOT_FOUND, t.getFullyQualifiedName());
            // Without an alias, the table's SQL name serves as the alias for qualified column
            // names.
            Ref ref = new Ref(info, t.getAlias() != null ? unquote(t.getAlias().getName()) : info.name);
            refs.add(ref);
            return ref;
        }

        Ref ref(String name) throws SQLException {
            // Aliases compare without case, and with duplicate aliases the first ref wins.
            for (Ref r : refs)
                if (r.alias.equalsIgnoreCase(unquote(name)))
                    return r;
            throw error(ErrorFactory.TABLE_NOT_FOUND, name);
        }

        /** One JOIN ... ON a = b, where a and b are the two ends of a relation the metadata declares. */
        void join(List<Join> joins) throws SQLException {
            Join j = joins.get(0);
            // Only one INNER or LEFT join with a single ON expression is taken; comma joins,
            // RIGHT, FULL, CROSS and NATURAL are refused.
            if (joins.size() > 1 || j.isRight() || j.isFull() || j.isCross() || j.isNatural() || j.isSimple()
                    || j.getOnExpressions() == null || j.getOnExpressions().size() != 1)
                throw error(ErrorFactory.UNSUPPORTED_OPERATION, j.toString());
            other = scope(j.getRightItem());
            outer = j.isLeft();
            Expression on = unwrap(j.getOnExpressions().iterator().next());
            // ON must be column = column; anything else falls through to NO_RELATION.
            if (on instanceof EqualsTo && ((EqualsTo) on).getLeftExpression() instanceof Column
                    && ((EqualsTo) on).getRightExpression() instanceof Column) {
                Out a = resolve((Column) ((EqualsTo) on).getLeftExpression());
                Out b = resolve((Column) ((EqualsTo) on).getRightExpression());
                // The two columns must belong to different tables, and one must refer to the other
                // through a relation declared on its item; relates(a, b) is tried first.
                if (a.ref != b.ref && (relates(a, b) || relates(b, a))) {
                    // the adapter reads a child table through its parent object only
                    String parent = (child ? root : other).table.cls.getName();
                    if ((child ? other : root).table.cls.getName().startsWith(parent + "."))
                        return;
                    // Related tables whose class names are not nested this way are refused as
                    // unsupported.
                    throw error(ErrorFactory.UNSUPPORTED_OPERATION, j.toString());
                }
            }
            // Reached when ON is not an equality of two columns, or when no relation links them.
            throw error(ErrorFactory.NO_RELATION, root.table.name, other.table.name);
        }

        /** Whether c's column refers to p's column; the child is then read as a child node of the root. */
        boolean relates(Out c, Out p) {
            // Only relations marked toParent count, matched on the other table's class name and
            // its item name.
            for (MetaDataItem.Relation r : c.column.getMetaDataItem().getRelations()) {
                if (r.toParent && r.object.equals(p.ref.table.cls.getName())
                        && r.field.equals(p.column.getMetaDataItem().getName())) {
                    // Side effects: child records whether the referenced table is the root, and
                    // relationColumn records the referring column.
                    child = p.ref == root;
                    relationColumn = c.column;
                    return true;
                }
            }
            return false;
        }

        Out resolve(Column c) throws SQLException {
            String name = unquote(c.getColumnName());
            // Unqualified names search all refs; a qualifier limits the search to that alias's
            // table.
            List<Ref> candidates = c.getTable() == null || c.getTable().getName() == null ? refs
                    : List.of(ref(c.getTable().getName()));
            Out found = null;
            for (Ref r : candidates) {
                MetaDataColumn column = r.table.column(name);
                if (column != null) {
                    // The same name found in two tables without a qualifier is ambiguous.
                    if (found != null)
                        throw error(ErrorFactory.AMBIGUOUS_COLUMN, c.getFullyQualifiedName());
                    // The label is the name as written, unquoted.
                    found = new Out(r, column, name);
                }
            }
            if (found == null)
                throw error(ErrorFactory.COLUMN_NOT_FOUND, c.getFullyQualifiedName());
            return found;
        }

        /** The row position an ORDER BY item sorts on: a select-list position, label or column. */
        int orderIndex(Expression e, int visible) throws SQLException {
            // ORDER BY 2 sorts on the second select item; with three visible items, 0 or 4 raises
            // COLUMN_NOT_FOUND.
            if (e instanceof LongValue) {
                long n = ((LongValue) e).getValue();
                if (n < 1 || n > visible)
                    throw error(ErrorFactory.COLUMN_NOT_FOUND, e.toString());
                return (int) n - 1;
            }
            if (!(e instanceof Column))
                throw error(ErrorFactory.UNSUPPORTED_OPERATION, e.toString());
            Column c = (Column) e;
            // An unqualified name is first matched against the select labels, so a select alias
            // can be sorted on.
            if (c.getTable() == null || c.getTable().getName() == null) {
                for (int i = 0; i < visible; i++)
                    if (out.get(i).label.equalsIgnoreCase(unquote(c.getColumnName())))
                        return i;
            }
            Out o = resolve(c);
            // A column already in out, visible or hidden, is reused.
            for (int i = 0; i < out.size(); i++)
                if (out.get(i).ref == o.ref && out.get(i).column == o.column)
                    return i;
            // A column missing from the select list is appended as a hidden output, so its value
            // is read for sorting.
            out.add(o);
            return out.size() - 1;
        }

        long number(Expression e) throws SQLException {
            // No column is given, so the value is used unconverted and must already be a Number.
            Object v = value(e, null);
            if (v instanceof Number)
                return ((Number) v).longValue();
            throw error(ErrorFactory.INVALID_VALUE, String.valueOf(v), "LIMIT");
        }

        /** The query tree: the root table reading its keys first, then the other table as node. */
        QueryNode node(Clause filter) throws SQLException {
            // Key columns are added first, so they take the first read positions of each node.
            List<MetaDataColumn> keys = root.table.keys();
            for (MetaDataColumn k : keys)
                root.add(k);
            if (other != null) {
                for (MetaDataColumn k : other.table.keys())
                    other.add(k);
            }
            for (Out o : out)
                o.pos = o.ref.add(o.column);
            // A table without keys uses its whole read list as the request's keys.
            if (keys.isEmpty())
                keys = root.read;
            MetaDataRequest request = request(root.table, keys);
            NestedQueryNode[] nested = new NestedQueryNode[0];
            QueryNode[] children = new QueryNode[0];
            if (other != null && child) {
                // Child case: the relation node pairs the child class with the referring item, and
                // its mapping names the root class with $ replaced by a dot. The child node is
                // marked nested and has no filter of its own.
                MetaDataNode relation = new MetaDataNode(other.table.cls, relationColumn.getMetaDataItem());
                relation.setMapping(new ClassMapping(root.table.cls.getName().replace('$', '.'), other.table.cls));
                children = new QueryNode[] { new QueryNode(request(other.table, other.table.keys()), other.fields(),
                        nested, children, null, relation, true) };
            } else if (other != null) {
                // Otherwise the joined table becomes a nested reference of the root, read per row
                // through getSubQuery(0).
                nested = new NestedQueryNode[] { new NestedQueryNode(new QueryReference(source.createReference(
                        other.table.cls, null)), request(other.table, other.table.keys()), other.fields(), nested) };
            }
            // The WHERE filter goes on the root node only.
            return new QueryNode(request, root.fields(), nested, children, filter, null, false);
        }

        /**
         * Reads the rows of the query tree, at most as many main rows as the adapter allows for max
         * (0: no limit of the query's own).
         */
        Cursor read(QueryNode query, int max) throws SQLException {
            RowReader reader;
            int cap;
            try {
                // A positive max is passed on; 0 is passed as -1. The returned cap bounds the root
                // records counted below.
                cap = connection.getMaxRowsLimit(max > 0 ? max : -1);
                reader = connection.executeQuery(query, 0L, false);
            } catch (AdapterException e) {
                throw error(e);
            } catch (RuntimeException e) {
                // a query the adapter cannot build
                throw error(ErrorFactory.wrapException(ErrorFactory.GENERAL_ERROR, e));
            }
            return new Cursor() {
                // Rows produced by one root record wait here, since a child join can yield several
                // rows per record.
                final ArrayDeque<Object[]> pending = new ArrayDeque<Object[]>();
                int count;
                boolean done;

                @Override
                public Object[] next() throws SQLException {
                    try {
                        while (pending.isEmpty() && !done) {
                            // Stops when a positive cap of root records is reached or the reader
                            // ends; close sets done, so later calls return null.
                            if ((cap > 0 && count >= cap) || !reader.next()) {
                                close();
                                break;
                            }
                            // count is of root records, not of output rows.
                            count++;
                            // The reader is also the current record.
                            AdapterRecord record = (AdapterRecord) reader;
                            if (other == null) {
                                pending.add(row(record, null));
                            } else if (!child) {
                                pending.add(row(record, record.getSubQuery(0)));
                            } else {
                                // The root record's child rows come from nested reader 0, giving
                                // one output row per child that is present.
                                RowReader children = reader.getNestedReader(0);
                                boolean any = false;
                                while (children.next()) {
                                    if (present((AdapterRecord) children)) {
                                        pending.add(row(record, (AdapterRecord) children));
                                        any = true;
                                    }
                                }
                                // LEFT JOIN: a root record with no present child still yields one
                                // row with null child columns; an inner join drops it.
                                if (!any && outer)
                                    pending.add(row(record, null));
                            }
                        }
                        // Returns null once reading is done and nothing is pending.
                        return pending.poll();
                    } catch (AdapterException e) {
                        throw error(e);
                    } catch (RuntimeException e) {
                        // a value the adapter cannot read
                        throw error(ErrorFactory.wrapException(ErrorFactory.GENERAL_ERROR, e));
                    }
                }

                @Override
                public void close() throws SQLException {
                    // The reader is closed at most once, whether by exhaustion, by cut or by the
                    // caller.
                    if (!done) {
                        done = true;
                        try {
                            reader.close();
                        } catch (AdapterException e) {
                            throw error(e);
                        }
                    }
                }
            };
        }

        /** A joined child row exists when its key columns hold values. */
        boolean present(AdapterRecord record) throws AdapterException {
            // A child row with any null key value counts as absent; each key is found at its read
            // position in other.read.
            for (MetaDataColumn k : other.table.keys())
                if (record.getValue(other.read.indexOf(k)) == null)
                    return false;
            return true;
        }

        Object[] row(AdapterRecord record, AdapterRecord joined) throws AdapterException {
            Object[] row = new Object[out.size()];
            for (int i = 0; i < row.length; i++) {
                Out o = out.get(i);
                // Root columns come from the record and joined columns from the child or nested
                // record; with no joined record, they are null.
                Object v = o.ref == root ? record.getValue(o.pos) : joined == null ? null : joined.getValue(o.pos);
                // BinaryData values are handed out as byte arrays.
                row[i] = v instanceof BinaryData ? ((BinaryData) v).getBytes() : v;
            }
            return row;
        }

        // ---- WHERE -> Clause tree

        Clause clause(Expression e) throws SQLException {
            e = unwrap(e);
            // AND, OR and NOT map one to one onto clause nodes, recursing into operands that
            // unwrap has stripped of parentheses.
            if (e instanceof AndExpression)
                return new AndClause(clause(((AndExpression) e).getLeftExpression()),
                        clause(((AndExpression) e).getRightExpression()));
            if (e instanceof OrExpression)
                return new OrClause(clause(((OrExpression) e).getLeftExpression()),
                        clause(((OrExpression) e).getRightExpression()));
            if (e instanceof NotExpression)
                return new NotClause(clause(((NotExpression) e).getExpression()));
            if (e instanceof IsNullExpression) {
                IsNullExpression n = (IsNullExpression) e;
                ColumnClause c = column(n.getLeftExpression());
                return n.isNot() ? new IsNotNullClause(c) : new IsNullClause(c);
            }
            // Only IN with a value list is taken; IN with a subquery falls to the unsupported
            // error. NOT IN wraps the InClause in a NotClause.
            if (e instanceof InExpression && ((InExpression) e).getRightExpression() instanceof ExpressionList) {
                InExpression in = (InExpression) e;
                ColumnClause c = column(in.getLeftExpression());
                List<Object> values = new ArrayList<Object>();
                for (Object v : (ExpressionList<?>) in.getRightExpression())
                    values.add(value((Expression) v, c));
                Clause clause = new InClause(c, values.toArray());
                return in.isNot() ? new NotClause(clause) : clause;
            }
            // Plain LIKE without ESCAPE becomes comparison code 27 with the pattern as text; other
            // keywords, or an escape, are refused.
            if (e instanceof LikeExpression && ((LikeExpression) e).getEscape() == null
                    && ((LikeExpression) e).getLikeKeyWord() == LikeExpression.KeyWord.LIKE) {
                LikeExpression like = (LikeExpression) e;
                // The pattern is not converted to the column's type, and a null pattern stays
                // null.
                Object pattern = value(like.getRightExpression(), null);
                Clause clause = new ComparisonClause(column(like.getLeftExpression()), 27,
                        pattern == null ? null : pattern.toString(), 0);
                return like.isNot() ? new NotClause(clause) : clause;
            }
            if (e instanceof ComparisonOperator) {
                ComparisonOperator op = (ComparisonOperator) e;
                // swap is set when the column is on the right, as in 5 < Id. TRUE and FALSE parse
                // as columns but count as values.
                boolean swap = !(op.getLeftExpression() instanceof Column) || truth(op.getLeftExpression()) != null;
                // Codes are 21 =, 26 <>, 22 >=, 23 >, 24 <, 25 <=, mirrored when swapped: 5 < Id
                // becomes Id > 5, code 23. Any other operator gets 0 and is refused.
                int code = op instanceof EqualsTo ? 21 : op instanceof NotEqualsTo ? 26
                        : op instanceof GreaterThanEquals ? (swap ? 25 : 22) : op instanceof GreaterThan ? (swap ? 24 : 23)
                        : op instanceof MinorThan ? (swap ? 23 : 24) : op instanceof MinorThanEquals ? (swap ? 22 : 25) : 0;
                Expression v = swap ? op.getLeftExpression() : op.getRightExpression();
                // A column compared with a column is refused; the value side must be a literal, a
                // parameter or TRUE/FALSE.
                if (code != 0 && (!(v instanceof Column) || truth(v) != null)) {
                    ColumnClause c = column(swap ? op.getRightExpression() : op.getLeftExpression());
                    // CURRENT_DATE and CURRENT_TIMESTAMP pass type 9 or 42 along with their value;
                    // every other value passes 0.
                    int type = v instanceof TimeKeyExpression ? timeKey((TimeKeyExpression) v) : 0;
                    return new ComparisonClause(c, code, value(v, c), type);
                }
            }
            throw error(ErrorFactory.UNSUPPORTED_OPERATION, e.toString());
        }

        ColumnClause column(Expression e) throws SQLException {
            if (!(e instanceof Column))
                throw error(ErrorFactory.UNSUPPORTED_OPERATION, e.toString());
            return new ColumnClause(resolve((Column) e).column);
        }

        /** 9 for the current date, 42 for the current timestamp (the types ComparisonClause names). */
        int timeKey(TimeKeyExpression e) throws SQLException {
            // Keys compare upper-cased, so now() matches NOW().
            String key = e.getStringValue().toUpperCase();
            if (key.equals("CURRENT_DATE"))
                return 9;
            if (key.equals("CURRENT_TIMESTAMP") || key.equals("NOW()"))
                return 42;
            throw error(ErrorFactory.UNSUPPORTED_OPERATION, key);
        }

        /** The value of a literal or parameter, as the Java type of the column (when one is given). */
        Object value(Expression e, ColumnClause column) throws SQLException {
            Object v;
            if (e instanceof JdbcParameter) {
                int index = ((JdbcParameter) e).getIndex();
                // Parameter indexes are 1-based. A null slot means the parameter is not set, while
                // SQL NULL is stored as the NULL sentinel and becomes null here.
                if (params == null || index > params.length || params[index - 1] == null)
                    throw error(ErrorFactory.PARAMETER_NOT_SET, index);
                v = params[index - 1] == NULL ? null : params[index - 1];
            } else if (e instanceof StringValue) {
                // Doubled quotes in the literal collapse to one.
                v = ((StringValue) e).getValue().replace("''", "'");
            } else if (e instanceof LongValue) {
                v = ((LongValue) e).getValue();
            } else if (e instanceof DoubleValue) {
                v = ((DoubleValue) e).getValue();
            } else if (e instanceof DateValue) {
                v = ((DateValue) e).getValue();
            } else if (e instanceof TimestampValue) {
                v = ((TimestampValue) e).getValue();
            } else if (truth(e) != null) {
                v = truth(e);
            } else if (e instanceof NullValue) {
                v = null;
            } else if (e instanceof TimeKeyExpression) {
                // CURRENT_DATE becomes a java.sql.Date and the timestamp keys become a Timestamp,
                // both set to the current time.
                v = timeKey((TimeKeyExpression) e) == 9 ? new java.sql.Date(System.currentTimeMillis())
                        : new Timestamp(System.currentTimeMillis());
            } else if (e instanceof SignedExpression && ((SignedExpression) e).getSign() == '-') {
                // Only a minus sign is handled. The inner value is read unconverted and must be a
                // Number; for example, -5 gives Long -5 and -2.5 gives Double -2.5.
                Object n = value(((SignedExpression) e).getExpression(), null);
                if (!(n instanceof Number))
                    throw error(ErrorFactory.UNSUPPORTED_OPERATION, e.toString());
                v = n instanceof Long ? (Object) (-(Long) n) : (Object) (-((Number) n).doubleValue());
            } else {
                throw error(ErrorFactory.UNSUPPORTED_OPERATION, e.toString());
            }
            // When a column is given, the value is converted to its JDBC type, and errors name the
            // column.
            return column == null ? v : convert(v, column.getMetadata().getJdbcType(), column.getMetadata().getName());
        }
    }

    /** The value a parameter set to SQL NULL holds (a null entry is a parameter not set). */
    public static final Object NULL = new Object();

    /** A value as the Java type of a JDBC type; name is the column or parameter named in an error. */
    static Object convert(Object v, int type, String name) throws SQLException {
        // null passes through unchanged for every type.
        if (v == null)
            return null;
        try {
            switch (type) {
            case Types.BOOLEAN:
                if (v instanceof Boolean)
                    return v;
                if (v instanceof Number)
                    return ((Number) v).intValue() != 0;
                // Accepts text true, false, 1 or 0 in any case; other text falls through to
                // INVALID_VALUE.
                if (v.toString().matches("(?i)true|false|1|0"))
                    return v.toString().equalsIgnoreCase("true") || v.toString().equals("1");
                break;
            case Types.INTEGER:
                // Numbers narrow with intValue, so a Long beyond int range wraps: 3000000000 gives
                // -1294967296. Text is trimmed, then parsed.
                return v instanceof Number ? (Object) ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
            case Types.BIGINT:
                return v instanceof Number ? (Object) ((Number) v).longValue() : Long.valueOf(v.toString().trim());
            case Types.DATE:
                // A java.util.Date keeps its millisecond time; text must be in the form
                // java.sql.Date.valueOf accepts.
                return v instanceof java.util.Date ? new java.sql.Date(((java.util.Date) v).getTime())
                        : java.sql.Date.valueOf(v.toString().trim());
            case Types.TIMESTAMP:
                return v instanceof java.util.Date ? new Timestamp(((java.util.Date) v).getTime())
                        : Timestamp.valueOf(v.toString().trim().replace('T', ' ').replace("Z", ""));
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
                return v.toString();
            default:
                // Other types, such as DOUBLE or DECIMAL, pass the value through unchanged.
                return v;
            }
        } catch (IllegalArgumentException e) {
            // NumberFormatException included
        }
        // Reached when parsing fails or BOOLEAN text is not accepted; the message shows the
        // original value.
        throw error(ErrorFactory.INVALID_VALUE, v, name);
    }

    /** TRUE or FALSE, which the parser reads as column names; null for any other expression. */
    private static Boolean truth(Expression e) {
        // A qualified column such as t.true is a real column and never a boolean.
        String name = e instanceof Column && ((Column) e).getTable() == null ? ((Column) e).getColumnName() : "";
        return name.equalsIgnoreCase("true") || name.equalsIgnoreCase("false") ? Boolean.valueOf(name) : null;
    }

    private static Expression unwrap(Expression e) {
        while (true) {
            // Strips parentheses and single-element lists repeatedly, so ((a = 1)) becomes a = 1;
            // a one-element list whose element is itself a list stays a list.
            if (e instanceof Parenthesis)
                e = ((Parenthesis) e).getExpression();
            else if (e instanceof ExpressionList && ((ExpressionList<?>) e).size() == 1
                    && !(((ExpressionList<?>) e).get(0) instanceof ExpressionList))
                e = ((ExpressionList<?>) e).get(0);
            else
                return e;
        }
    }

    static String unquote(String name) {
        // When the first character is a double quote, backtick or bracket, the first and last
        // characters are dropped; for example, [Name] gives Name. A one-character name is left as
        // it is.
        return name.length() > 1 && (name.charAt(0) == '"' || name.charAt(0) == '`' || name.charAt(0) == '[')
                ? name.substring(1, name.length() - 1) : name;
    }

    /** Sorts all rows on the given positions (1 ascending, -1 descending); nulls come first. */
    static Cursor sort(Cursor rows, List<int[]> order) throws SQLException {
        List<Object[]> all = new ArrayList<Object[]>();
        // Reads every row into memory before sorting.
        for (Object[] row; (row = rows.next()) != null;)
            all.add(row);
        try {
            // List.sort is stable, so rows equal on all sort positions keep their read order.
            all.sort(comparator(order));
        } catch (ClassCastException e) {
            // byte[] values are not Comparable, so sorting on them raises ClassCastException.
            throw error(ErrorFactory.UNSUPPORTED_OPERATION, "ORDER BY on a binary column");
        }
        return new Result(null, all).rows;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Comparator<Object[]> comparator(List<int[]> order) {
        return (a, b) -> {
            for (int[] o : order) {
                Comparable x = (Comparable) a[o[0]];
                Comparable y = (Comparable) b[o[0]];
                // Example for DESC: null against 5 gives -1, and times -1 that is 1, so with DESC
                // the nulls come last.
                int c = x == null ? (y == null ? 0 : -1) : y == null ? 1 : x.compareTo(y);
                if (c != 0)
                    return c * o[1];
            }
            return 0;
        };
    }

    /** Skips offset rows and ends after limit rows (a negative limit: no end). */
    static Cursor cut(Cursor rows, long offset, long limit) {
        return new Cursor() {
            long skipped;
            long given;

            @Override
            public Object[] next() throws SQLException {
                // Offset rows are skipped on the first call; running out during the skip returns
                // null.
                for (; skipped < offset; skipped++)
                    if (rows.next() == null)
                        return null;
                // Once the limit is reached, the source is closed, which releases the adapter
                // reader early.
                if (limit >= 0 && given >= limit) {
                    rows.close();
                    return null;
                }
                // given counts rows handed out after the skip, so limit 0 returns nothing.
                given++;
                return rows.next();
            }

            @Override
            public void close() throws SQLException {
                rows.close();
            }
        };
    }

    /** Names matching a DatabaseMetaData pattern (% any text, _ one character; null any). */
    public static boolean matches(String pattern, String name) {
        if (pattern == null)
            return true;
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray())
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        // The whole name must match, ignoring case; DOTALL lets % span line breaks.
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(name).matches();
    }

    /** The metadata cache: entries in memory, or files in a folder. */
    private static final class Store implements CacheStore {
        private final File folder;
        private final Map<String, ByteArrayOutputStream> entries = new HashMap<String, ByteArrayOutputStream>();

        Store(File folder) {
            this.folder = folder;
        }

        @Override
        public boolean exists(String name) {
            // Memory mode when no folder is set; otherwise each entry is a file of that name in
            // the folder.
            return folder == null ? entries.containsKey(name) : new File(folder, name).isFile();
        }

        @Override
        public void remove(String name) {
            if (folder == null)
                entries.remove(name);
            else
                new File(folder, name).delete();
        }

        @Override
        public OutputStream openOutput(String name) throws IOException {
            // A file output replaces any earlier content.
            if (folder != null)
                return new FileOutputStream(new File(folder, name));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Opening an entry for output replaces it at once with an empty buffer, which holds
            // whatever is written until it is read.
            entries.put(name, out);
            return out;
        }

        @Override
        public InputStream openInput(String name) throws IOException {
            // A memory read copies the buffer as it is at open time; an entry never written has no
            // buffer.
            return folder != null ? new FileInputStream(new File(folder, name))
                    : new ByteArrayInputStream(entries.get(name).toByteArray());
        }
    }
}
