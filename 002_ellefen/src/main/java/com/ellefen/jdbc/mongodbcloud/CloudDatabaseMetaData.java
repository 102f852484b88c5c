/*
 * Answers JDBC catalog calls from the connection's SqlEngine. Each public method reads
 * engine().tables, the engine metadata or the session's commands, and builds Object[] rows in the
 * order of its header string. It then hands both to the inherited rows helper, which returns the
 * ResultSet. Schema and table filters go through tables(). keys() serves both imported and
 * exported keys by choosing which side of a foreign key the filter applies to.
 */
package com.ellefen.jdbc.mongodbcloud;

import com.ellefen.jdbc.mongodbbase.BaseDatabaseMetaData;
import com.ellefen.mongodbcloud.adapter.metadata.ColumnDef;
import com.ellefen.mongodbcloud.adapter.metadata.ForeignKey;
import com.ellefen.mongodbcloud.adapter.metadata.MetaDataBase;
import com.ellefen.mongodbcloud.adapter.metadata.MetaTable;
import com.ellefen.mongodbcloud.adapter.metadata.MetaCommand;
import com.ellefen.mongodbcloud.sql.SqlEngine;
import com.ellefen.mongodbcloud.sql.types.DataType;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

/** The catalog of the engine's tables: schemas (databases), tables with their child tables, columns, keys, types. */
public class CloudDatabaseMetaData extends BaseDatabaseMetaData
{

    public CloudDatabaseMetaData(CloudConnectionImpl connection)
    {
        super(connection);
    }

    /**
     * Fetched again on every call, so once the connection has no engine, each metadata method
     * throws the exception from closedError().
     */
    private SqlEngine engine() throws SQLException
    {
        SqlEngine engine = ((CloudConnectionImpl) connection).getEngine();
        if (null == engine)
            throw connection.closedError();
        return engine;
    }

    /**
     * Keeps the engine's table order; a table is kept only when its schema passes matches against
     * schemaPattern and its name passes against tablePattern.
     */
    private List<SqlEngine.Table> tables(String schemaPattern, String tablePattern) throws SQLException
    {
        List<SqlEngine.Table> found = new ArrayList<>();
        for (SqlEngine.Table table : engine().tables)
            if (matches(schemaPattern, table.schema) && matches(tablePattern, table.name))
                found.add(table);
        return found;
    }

    @Override
    public String getDatabaseProductVersion() throws SQLException
    {
        return engine().getMetaData().getCatalog();
    }

    @Override
    public int getDatabaseMajorVersion() throws SQLException
    {
        // Parses the text before the first dot, so "7.9" gives 7; a part that is not a number
        // throws NumberFormatException.
        return Integer.parseInt(getDatabaseProductVersion().split("\\.")[0]);
    }

    @Override
    public int getDatabaseMinorVersion() throws SQLException
    {
        // Parses the text after the first dot, so "7.9.2" gives 9; the version string needs at
        // least one dot for index 1 to exist.
        return Integer.parseInt(getDatabaseProductVersion().split("\\.")[1]);
    }

    /** The driver's version with the builds of the driver and the adapter, e.g. "1.0 (C7.9)". */
    @Override
    public String getDriverVersion() throws SQLException
    {
        return "1.0" + ((CloudConnectionImpl) connection).getProductVersionString(
                "1.0 (" + engine().getMetaData().getProductName() + ")");
    }

    @Override
    public ResultSet getSchemas() throws SQLException
    {
        return getSchemas(null, null);
    }

    @Override
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException
    {
        // The TreeSet keeps each schema once, in natural String order: tables in schemas b, a, b
        // give the rows a, b.
        TreeSet<String> names = new TreeSet<>();
        for (SqlEngine.Table table : tables(schemaPattern, null))
            names.add(table.schema);
        List<Object[]> rows = new ArrayList<>();
        for (String name : names)
            rows.add(new Object[] { name, null });
        return rows("TABLE_SCHEM,TABLE_CATALOG", rows);
    }

    @Override
    public ResultSet getCatalogs() throws SQLException
    {
        // Returns an empty row list; every other result here reports a null catalog.
        return rows("TABLE_CAT", new ArrayList<>());
    }

    @Override
    public ResultSet getTableTypes() throws SQLException
    {
        return rows("TABLE_TYPE", List.<Object[]>of(new Object[] { "TABLE" }));
    }

    @Override
    public ResultSet getTables(String catalog, String schemaPattern, String tablePattern, String[] types) throws SQLException
    {
        List<Object[]> rows = new ArrayList<>();
        // A types filter lets tables through only when it holds the exact string "TABLE": {"VIEW"}
        // gives no rows, and null skips the check.
        if (null == types || Arrays.asList(types).contains("TABLE"))
            for (SqlEngine.Table table : tables(schemaPattern, tablePattern))
                rows.add(new Object[] { null, table.schema, table.name, "TABLE", null, null, null, null, null, null });
        // Sorted by schema, then by name; type and catalog are the same in every row.
        rows.sort(Comparator.comparing((Object[] r) -> (String) r[1]).thenComparing(r -> (String) r[2]));
        return rows("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,TABLE_TYPE,REMARKS,TYPE_CAT,TYPE_SCHEM,TYPE_NAME,"
                + "SELF_REFERENCING_COL_NAME,REF_GENERATION", rows);
    }

    @Override
    public ResultSet getColumns(String catalog, String schemaPattern, String tablePattern, String columnPattern)
            throws SQLException
    {
        MetaDataBase metaData = engine().getMetaData();
        List<Object[]> rows = new ArrayList<>();
        for (SqlEngine.Table table : tables(schemaPattern, tablePattern))
        {
            for (int i = 0; i < table.columns.size(); i++)
            {
                // A column skipped by the pattern still advances i, so ORDINAL_POSITION keeps the
                // column's place in the table: if only the third column matches, its row has
                // ordinal 3.
                if (!matches(columnPattern, table.columnNames.get(i)))
                    continue;
                ColumnDef column = table.columns.get(i);
                // COLUMN_SIZE takes this precision when the metadata gives one and getColumnSize
                // otherwise; CHAR_OCTET_LENGTH always takes getColumnSize, and NUM_PREC_RADIX is
                // fixed at 10.
                Integer precision = metaData.getColumnPrecision(column);
                rows.add(new Object[] { null, table.schema, table.name, table.columnNames.get(i),
                        DataType.jdbcTypeOf(column.getTypeCode()), column.getTypeName(),
                        null != precision ? precision : metaData.getColumnSize(column), null, column.digits, 10,
                        column.nullable ? columnNullable : columnNoNulls, null, null, null, null,
                        metaData.getColumnSize(column), i + 1, column.nullable ? "YES" : "NO", null, null, null, null,
                        column.autoIncrement ? "YES" : "NO", column.isGenerated() ? "YES" : "NO" });
            }
        }
        return rows("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,DATA_TYPE:4,TYPE_NAME,COLUMN_SIZE:4,BUFFER_LENGTH:4,"
                + "DECIMAL_DIGITS:4,NUM_PREC_RADIX:4,NULLABLE:4,REMARKS,COLUMN_DEF,SQL_DATA_TYPE:4,SQL_DATETIME_SUB:4,"
                + "CHAR_OCTET_LENGTH:4,ORDINAL_POSITION:4,IS_NULLABLE,SCOPE_CATALOG,SCOPE_SCHEMA,SCOPE_TABLE,"
                + "SOURCE_DATA_TYPE:5,IS_AUTOINCREMENT,IS_GENERATEDCOLUMN", rows);
    }

    @Override
    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException
    {
        List<Object[]> rows = new ArrayList<>();
        // schema and table are passed to tables() as patterns, so they are tested with matches
        // rather than compared for equality.
        for (SqlEngine.Table t : tables(schema, table))
            for (int i = 0; i < t.columns.size(); i++)
                if (t.columns.get(i).ordinal >= 0)
                    rows.add(new Object[] { null, t.schema, t.name, t.columnNames.get(i), t.columns.get(i).ordinal + 1, null });
        return rows("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,KEY_SEQ:5,PK_NAME", rows);
    }

    /** The keys MongoDBMetaTable declares, from child (FK) to parent (PK) table, as JDBC rows. */
    private ResultSet keys(String schema, String table, boolean imported) throws SQLException
    {
        SqlEngine engine = engine();
        List<Object[]> rows = new ArrayList<>();
        for (SqlEngine.Table child : engine.tables)
        {
            for (ForeignKey key : child.nativeTable.getForeignKeys())
            {
                // The parent is looked up by name in the child's own database. The key is skipped
                // when no native table has that name or the engine has no table for it.
                MetaTable parentNative = child.nativeTable.getDatabase().findTable(key.getReferencedTable());
                SqlEngine.Table parent = null == parentNative ? null : engine.tableOf(parentNative);
                if (null == parent)
                    continue;
                // Imported keys filter on the child, the table holding the key; exported keys
                // filter on the parent.
                SqlEngine.Table side = imported ? child : parent;
                if (!matches(schema, side.schema) || !matches(table, side.name))
                    continue;
                for (int i = 0; i < key.getColumnCount(); i++)
                {
                    // A column pair where either name fails to resolve is left out, but KEY_SEQ
                    // still uses i + 1. A three-column key whose second pair fails therefore
                    // yields KEY_SEQ 1 and 3.
                    String pkColumn = parent.nameOf(parentNative.findColumn(key.getReferencedColumn(i)));
                    String fkColumn = child.nameOf(key.getColumn(i));
                    // Update and delete rules are always no action, every key is not deferrable,
                    // and PK_NAME stays null.
                    if (null != pkColumn && null != fkColumn)
                        rows.add(new Object[] { null, parent.schema, parent.name, pkColumn, null, child.schema, child.name,
                                fkColumn, i + 1, importedKeyNoAction, importedKeyNoAction, key.getName(), null,
                                importedKeyNotDeferrable });
                }
            }
        }
        return rows("PKTABLE_CAT,PKTABLE_SCHEM,PKTABLE_NAME,PKCOLUMN_NAME,FKTABLE_CAT,FKTABLE_SCHEM,FKTABLE_NAME,"
                + "FKCOLUMN_NAME,KEY_SEQ:5,UPDATE_RULE:5,DELETE_RULE:5,FK_NAME,PK_NAME,DEFERRABILITY:5", rows);
    }

    @Override
    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException
    {
        // Keys held by the matched tables, pointing at their parents.
        return keys(schema, table, true);
    }

    @Override
    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException
    {
        // Keys of any table that point at the matched tables.
        return keys(schema, table, false);
    }

    @Override
    public ResultSet getTypeInfo() throws SQLException
    {
        MetaDataBase m = engine().getMetaData();
        List<Object[]> rows = new ArrayList<>();
        for (int i = 0; i < m.getDataTypeCount(); i++)
        {
            int n = m.getDataTypeNumber(i);
            // UNSIGNED_ATTRIBUTE is the negation of isSigned, and null when isSigned returns null;
            // PRECISION takes getMaxLength.
            rows.add(new Object[] { m.getTypeName(n), DataType.jdbcTypeOf(m.getSqlType(n)), m.getMaxLength(n),
                    m.getLiteralPrefix(n), m.getLiteralPrefix(n), null, typeNullable, m.isCaseSensitive(n), typeSearchable,
                    null == m.isSigned(n) ? null : !m.isSigned(n), m.isCurrency(n), m.isAutoIncrement(n),
                    m.getLocalTypeName(n), m.getMinScale(n), m.getMaxScale(n), null, null, m.getRadix(n) });
        }
        // Ordered by JDBC type code; List.sort is stable, so types sharing a code keep the
        // metadata's order.
        rows.sort(Comparator.comparing(r -> (Integer) r[1]));
        return rows("TYPE_NAME,DATA_TYPE:4,PRECISION:4,LITERAL_PREFIX,LITERAL_SUFFIX,CREATE_PARAMS,NULLABLE:5,"
                + "CASE_SENSITIVE:16,SEARCHABLE:5,UNSIGNED_ATTRIBUTE:16,FIXED_PREC_SCALE:16,AUTO_INCREMENT:16,"
                + "LOCAL_TYPE_NAME,MINIMUM_SCALE:5,MAXIMUM_SCALE:5,SQL_DATA_TYPE:4,SQL_DATETIME_SUB:4,NUM_PREC_RADIX:4", rows);
    }

    /** The adapter's commands. */
    @Override
    public ResultSet getProcedures(String catalog, String schemaPattern, String procedurePattern) throws SQLException
    {
        List<Object[]> rows = new ArrayList<>();
        // Each matching command gives one row, with its name in both PROCEDURE_NAME and
        // SPECIFIC_NAME and null catalog and schema. The type is always procedureResultUnknown,
        // cast to short.
        for (MetaCommand command : engine().getSession().getCommands())
            if (matches(procedurePattern, command.getName()))
                rows.add(new Object[] { null, null, command.getName(), null, null, null, null,
                        (short) DatabaseMetaData.procedureResultUnknown, command.getName() });
        return rows("PROCEDURE_CAT,PROCEDURE_SCHEM,PROCEDURE_NAME,RESERVED1,RESERVED2,RESERVED3,REMARKS,"
                + "PROCEDURE_TYPE:5,SPECIFIC_NAME", rows);
    }
}
