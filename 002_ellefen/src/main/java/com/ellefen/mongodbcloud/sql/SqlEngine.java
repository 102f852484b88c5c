package com.ellefen.mongodbcloud.sql;

import com.ellefen.mongodbcloud.adapter.AbstractAdapter;
import com.ellefen.mongodbcloud.adapter.AdapterContext;
import com.ellefen.mongodbcloud.adapter.AdapterEnvironment;
import com.ellefen.mongodbcloud.adapter.AdapterProperties;
import com.ellefen.mongodbcloud.adapter.Command;
import com.ellefen.mongodbcloud.adapter.CommandRowSet;
import com.ellefen.mongodbcloud.adapter.PropertySet;
import com.ellefen.mongodbcloud.adapter.SessionProperties;
import com.ellefen.mongodbcloud.adapter.metadata.ColumnDef;
import com.ellefen.mongodbcloud.adapter.metadata.MetaDataBase;
import com.ellefen.mongodbcloud.adapter.metadata.MetaDataSource;
import com.ellefen.mongodbcloud.adapter.metadata.MetaCommand;
import com.ellefen.mongodbcloud.adapter.metadata.MetaLoader;
import com.ellefen.mongodbcloud.adapter.metadata.MetaOptions;
import com.ellefen.mongodbcloud.adapter.metadata.MetaTable;
import com.ellefen.mongodbcloud.adapter.metadata.NameMapper;
import com.ellefen.mongodbcloud.adapter.metadata.TableList;
import com.ellefen.mongodbcloud.adapter.schematool.DatabaseInfo;
import com.ellefen.mongodbcloud.adapter.schematool.TableDef;
import com.ellefen.mongodbcloud.sql.error.ErrorFactory;
import com.ellefen.mongodbcloud.sql.navigator.ListCursor;
import com.ellefen.mongodbcloud.sql.persist.PersistenceProperties;
import com.ellefen.mongodbcloud.sql.persist.SettingsStore;
import com.ellefen.mongodbcloud.sql.types.DataType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.execute.Execute;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.update.Update;

/**
 * The SQL engine of one connection: it loads the adapter named by clouddb.adapter
 * ("route:class"), opens a session on clouddb.connection_string, reads the tables from the
 * adapter metadata under the SQL names the adapter's name mapper gives, and runs statements.
 */
public class SqlEngine
{
    public final SettingsStore settings;
    AbstractAdapter adapter;
    AdapterContext session;
    MetaDataBase metaData;
    /** The tables under their SQL names, in metadata order. */
    public final List<Table> tables = new ArrayList<>();
    private final Map<MetaTable, Table> byNative = new IdentityHashMap<>();
    private boolean autoCommit = true;
    /** The writes held while auto-commit is off. */
    private final List<Command> held = new ArrayList<>();
    private boolean readOnly;

    public SqlEngine(SettingsStore settings)
    {
        this.settings = settings;
    }

    /** A table as SQL sees it: schema and name, and the columns it shows with their names. */
    public static final class Table
    {
        public final String schema;
        public final String name;
        public final MetaTable nativeTable;
        public final List<String> columnNames = new ArrayList<>();
        public final List<ColumnDef> columns = new ArrayList<>();
        /** Index of each column in the native table. */
        public final List<Integer> nativeIndex = new ArrayList<>();

        Table(String schema, String name, MetaTable nativeTable)
        {
            this.schema = schema;
            this.name = name;
            this.nativeTable = nativeTable;
        }

        /** Position among the shown columns of the column with that name (any case), or -1. */
        public int find(String columnName)
        {
            for (int i = 0; i < columnNames.size(); i++)
                if (columnNames.get(i).equalsIgnoreCase(columnName))
                    return i;
            return -1;
        }

        /** The SQL name of a native column of this table, or null when it is not shown. */
        public String nameOf(ColumnDef column)
        {
            int i = columns.indexOf(column);
            return i < 0 ? null : columnNames.get(i);
        }
    }

    /**
     * Opens the engine: callLimitBehavior 1 ErrorAlways, 2 ReturnResults; mode 0 direct, 1 server,
     * 2 directserial.
     */
    public static SqlEngine open(PersistenceProperties properties, String encoding, int stmtCallLimit,
            int callLimitBehavior, int mode, String host, int port, boolean readOnly) throws SqlEngineException
    {
        if (mode == 1)
            throw ErrorFactory.error(8001, host + ":" + port);
        SqlEngine engine = new SqlEngine(new SettingsStore());
        engine.readOnly = readOnly;
        for (String key : properties.stringPropertyNames())
            engine.settings.set(key, properties.getProperty(key));
        String spec = properties.getProperty("clouddb.adapter", "");
        String route = spec.substring(0, Math.max(spec.indexOf(':'), 0));
        try
        {
            engine.adapter = (AbstractAdapter) Class.forName(spec.substring(spec.indexOf(':') + 1))
                    .getConstructor(String.class).newInstance(route);
        }
        catch (ReflectiveOperationException | ClassCastException e)
        {
            throw ErrorFactory.error(8006, spec);
        }
        try
        {
            engine.connect(route, properties.getProperty("clouddb.connection_string"));
        }
        catch (DriverException e)
        {
            engine.close();
            throw ErrorFactory.wrap(e);
        }
        catch (RuntimeException | IOException e)
        {
            engine.close();
            throw ErrorFactory.error(8013, e.toString());
        }
        return engine;
    }

    private void connect(String route, String connectionString) throws IOException
    {
        adapter.configure(settings);
        PropertySet properties = adapter.getConnection(connectionString);
        AdapterProperties sessionProperties = adapter.getSession(connectionString);
        MetaDataSource source = new MetaDataSource();
        metaData = adapter.newMetadataQuery(source, properties);
        AdapterEnvironment environment = new AdapterEnvironment(Logger.getLogger("datadirect.cloud.adapter." + route),
                new MetaLoader(metaData), new MetaOptions(new ArrayList<>()));
        AdapterContext opening = adapter.newStatement(environment, sessionProperties, source);
        opening.open((SessionProperties) properties);
        session = opening;
        metaData.load(session);
        // the schema definitions: the discovered databases, normalized when the schema format asks
        List<DatabaseInfo> definitions = session.getNormalizedDatabases();
        if (null != definitions)
        {
            // as a schema map would: every database and table of the definitions is the user's
            for (DatabaseInfo database : definitions)
            {
                database.setUserDefined(true);
                for (TableDef table : database.getTables())
                {
                    table.setUserDefined(true);
                    table.setDisplayName(null != table.getAlias() ? table.getAlias() : table.getName());
                }
            }
            metaData.applyRules(new ArrayList<>(definitions));
        }
        NameMapper names = (NameMapper) adapter.newTypeInfo();
        names.config = (AdapterProperties) properties;
        names.metaData = metaData;
        names.assignNames(session);
        for (int p = 0; p < metaData.getPackageCount(); p++)
        {
            TableList pkg = metaData.getPackage(p);
            String schema = names.sqlName(pkg);
            for (int t = 0; null != schema && t < pkg.getTableCount(); t++)
            {
                MetaTable nativeTable = pkg.getTable(t);
                // the columns complete their types once the table has them all
                for (int c = 0; c < nativeTable.getColumnCount(); c++)
                    nativeTable.getColumn(c).initialize();
                String name = names.sqlName(nativeTable);
                if (null == name)
                    continue;
                Table table = new Table(schema, name, nativeTable);
                for (int c = 0; c < nativeTable.getColumnCount(); c++)
                {
                    String columnName = names.sqlName(nativeTable.getColumn(c));
                    if (null == columnName)
                        continue;
                    table.columnNames.add(columnName);
                    table.columns.add(nativeTable.getColumn(c));
                    table.nativeIndex.add(c);
                }
                tables.add(table);
                byNative.put(nativeTable, table);
            }
        }
        // with a schema map the discovered metadata is saved as <path>.MONGODB.native; no .config is read
        if (null != settings.get("cloudschemamap"))
            session.saveNativeMetaData(metaData, (String) settings.get("cloudschemamap"), session.getConfiguredDatabases());
    }

    public AdapterContext getSession()
    {
        return session;
    }

    public MetaDataBase getMetaData()
    {
        return metaData;
    }

    /** The table of a native table, or null when SQL does not show it. */
    public Table tableOf(MetaTable nativeTable)
    {
        return byNative.get(nativeTable);
    }

    /** The table of that name (any case), in the schema when one is given. */
    public Table findTable(String schema, String name) throws SqlEngineException
    {
        Table found = null;
        for (Table table : tables)
        {
            if (table.name.equalsIgnoreCase(name) && (null == schema || table.schema.equalsIgnoreCase(schema)))
            {
                if (null != found)
                    throw ErrorFactory.error(8007, name);
                found = table;
            }
        }
        if (null == found)
            throw ErrorFactory.error(8003, null == schema ? name : schema + "." + name);
        return found;
    }

    /**
     * Runs a query or CALL, with writes also an INSERT, UPDATE or DELETE (a result of its update
     * count); params are the values of its ? parameters, in order.
     */
    public SqlResult execute(String sql, Object[] params, boolean writes) throws SqlEngineException
    {
        if (null == session)
            throw ErrorFactory.error(8010, "");
        try
        {
            SelectQuery query = new SelectQuery(this, params);
            Statement statement = SelectQuery.parse(sql);
            if (statement instanceof Execute)
                return call((Execute) statement, query);
            if (writes && (statement instanceof Insert || statement instanceof Update || statement instanceof Delete))
            {
                if (readOnly)
                    throw ErrorFactory.error(8014, sql.trim().split("\\s+")[0].toUpperCase());
                return new SqlResult(write(new WriteQuery(this, query).command(statement)));
            }
            return query.run(statement, sql);
        }
        catch (DriverException e)
        {
            throw ErrorFactory.wrap(e);
        }
        catch (RuntimeException e)
        {
            throw ErrorFactory.error(8012, e.toString());
        }
    }

    public void close()
    {
        if (null != session)
            session.close();
        session = null;
    }

    /** Runs a write at once, or with auto-commit off holds it until commit (its count then the rows it names). */
    private int write(Command command)
    {
        if (!autoCommit)
        {
            held.add(command);
            return command.rows.length;
        }
        return session.executeUpdate(command);
    }

    /** CALL name(args): the adapter's command of that name, its rows as the result. */
    private SqlResult call(Execute call, SelectQuery query) throws SqlEngineException
    {
        MetaCommand command = null;
        for (MetaCommand known : session.getCommands())
            if (known.getName().equalsIgnoreCase(SelectQuery.unquote(call.getName())))
                command = known;
        if (null == command)
            throw ErrorFactory.error(8015, call.getName());
        List<Object> values = new ArrayList<>();
        for (Object argument : null == call.getExprList() ? List.of() : call.getExprList())
            values.add(query.constant((Expression) argument));
        CommandRowSet result = session.executeCommand(command, null, values.toArray());
        ResultColumn[] columns = new ResultColumn[result.getColumnCount()];
        for (int i = 0; i < columns.length; i++)
        {
            columns[i] = new ResultColumn(new DataType(result.getColumnType(i)), result.getColumnName(i));
            columns[i].precision = result.getDisplaySize(i);
        }
        List<Object[]> rows = new ArrayList<>();
        while (result.next())
        {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < row.length; i++)
                row[i] = result.getObject(i);
            rows.add(row);
        }
        return new SqlResult(columns, new ListCursor(rows));
    }

    /** Runs the held writes in their order. */
    public void commit() throws SqlEngineException
    {
        try
        {
            for (Command command : held)
                session.executeUpdate(command);
        }
        catch (DriverException e)
        {
            throw ErrorFactory.wrap(e);
        }
        finally
        {
            held.clear();
        }
    }

    /** Drops the held writes. */
    public void rollback() throws SqlEngineException
    {
        held.clear();
    }

    /** Turning auto-commit on commits the held writes, as JDBC asks. */
    public void setAutoCommit(boolean autoCommit) throws SqlEngineException
    {
        if (autoCommit)
            commit();
        this.autoCommit = autoCommit;
    }

    public void setReadOnly(boolean readOnly) throws SqlEngineException
    {
        this.readOnly = readOnly;
    }

    public boolean isReadOnly()
    {
        return readOnly;
    }

    /** The warnings since the last call: the engine raises none. */
    public SqlEngineException[] getWarnings()
    {
        return null;
    }
}
