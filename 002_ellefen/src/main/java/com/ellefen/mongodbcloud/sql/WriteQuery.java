/*
 * Dispatches on the statement kind. INSERT converts each VALUES row as constants. UPDATE and
 * DELETE build a PlainSelect, run it through the SelectQuery and copy every row before closing its
 * cursor. For UPDATE and DELETE the column list always starts with the table's keys in key order,
 * so the key array is a prefix of the column array, and each row lines up with the column list
 * position by position. Errors come from ErrorFactory by code: 8005 for an unsupported statement
 * shape, 8016 for a count mismatch, 8004 for an unknown column and 8009 for a value that does not
 * fit its column.
 */
package com.ellefen.mongodbcloud.sql;

import com.ellefen.mongodbcloud.adapter.Command;
import com.ellefen.mongodbcloud.adapter.metadata.ColumnDef;
import com.ellefen.mongodbcloud.adapter.metadata.ColumnMetadata;
import com.ellefen.mongodbcloud.sql.error.ErrorFactory;
import com.ellefen.mongodbcloud.sql.types.DataType;
import com.ellefen.mongodbcloud.sql.types.TimestampValue;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.Limit;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Values;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.statement.update.UpdateSet;

/**
 * Turns an INSERT ... VALUES, UPDATE or DELETE into the adapter's Command (type 1 insert, 2
 * delete, 3 update). UPDATE and DELETE first select the keys of the rows they touch through
 * SelectQuery; UPDATE selects its SET values beside them, so they are worked out per row.
 */
final class WriteQuery
{
    /**
     * Finds the written table by its unquoted schema and name.
     */
    private final SqlEngine engine;
    /**
     * Evaluates the INSERT constants and runs the selects of UPDATE and DELETE.
     */
    private final SelectQuery query;

    WriteQuery(SqlEngine engine, SelectQuery query)
    {
        this.engine = engine;
        this.query = query;
    }

    /** The Command of an INSERT, UPDATE or DELETE. */
    Command command(Statement statement) throws SqlEngineException
    {
        // Anything that is neither an Insert nor an Update is cast to Delete, so callers must pass
        // only these three statement kinds.
        if (statement instanceof Insert)
            return insert((Insert) statement);
        if (statement instanceof Update)
        {
            Update update = (Update) statement;
            // Only a single-table UPDATE is turned into a command; a FROM, a join after the table
            // or a join before SET is refused with 8005.
            if (null != update.getFromItem() || !empty(update.getJoins()) || !empty(update.getStartJoins()))
                throw ErrorFactory.error(8005, "UPDATE with FROM or JOIN");
            SqlEngine.Table table = table(update.getTable());
            // The column list starts as the key columns, and keyCount marks where the SET targets
            // appended below begin, so keys and targets share one list.
            List<ColumnDef> columns = keys(table);
            int keyCount = columns.size();
            List<Expression> values = new ArrayList<>();
            for (UpdateSet set : update.getUpdateSets())
            {
                // Each UpdateSet pairs columns with values by position; for (a, b) = (1) the
                // counts are 2 and 1, and 8016 is thrown.
                if (set.getColumns().size() != set.getValues().size())
                    throw ErrorFactory.error(8016, set.toString());
                for (int i = 0; i < set.getColumns().size(); i++)
                {
                    // There is no duplicate check: SET a = 1, a = 2 puts column a in the list
                    // twice, each with its own value.
                    columns.add(column(table, set.getColumn(i)));
                    values.add(set.getValue(i));
                }
            }
            // The SET expressions become select items, so each row's new values are computed
            // against that row after WHERE, ORDER BY and LIMIT have picked the rows.
            Object[][] rows = select(table, update.getTable(), update.getWhere(), update.getOrderByElements(),
                    update.getLimit(), columns, keyCount, values);
            // The key columns, the first keyCount of the list, tell the adapter which rows to
            // change; each row holds those keys followed by the new values.
            return new Command(Command.UPDATE, table.nativeTable, columns.toArray(new ColumnMetadata[0]),
                    columns.subList(0, keyCount).toArray(new ColumnMetadata[0]), rows);
        }
        Delete delete = (Delete) statement;
        // Only a single-table DELETE is accepted; joins, a USING list or a table list before FROM
        // are refused with 8005.
        if (!empty(delete.getJoins()) || !empty(delete.getUsingList()) || !empty(delete.getTables()))
            throw ErrorFactory.error(8005, "DELETE of several tables");
        SqlEngine.Table table = table(delete.getTable());
        List<ColumnDef> keys = keys(table);
        // No values are selected, so each row holds only the key values.
        Object[][] rows = select(table, delete.getTable(), delete.getWhere(), delete.getOrderByElements(),
                delete.getLimit(), keys, keys.size(), List.of());
        ColumnMetadata[] columns = keys.toArray(new ColumnMetadata[0]);
        // The key columns serve as both the column list and the key list.
        return new Command(Command.DELETE, table.nativeTable, columns, columns, rows);
    }

    private Command insert(Insert insert) throws SqlEngineException
    {
        // Only INSERT ... VALUES is accepted; INSERT ... SELECT is refused with 8005.
        if (!(insert.getSelect() instanceof Values))
            throw ErrorFactory.error(8005, "INSERT without VALUES");
        SqlEngine.Table table = table(insert.getTable());
        List<ColumnDef> columns = new ArrayList<>();
        // Without a column list, every table column receives a value, in table order.
        if (null == insert.getColumns())
            columns.addAll(table.columns);
        else
            for (Column column : insert.getColumns())
                columns.add(column(table, column));
        // VALUES (a, b) is one list of values; VALUES (a), (b) or (a, b), (c, d) a list of rows
        ExpressionList<?> list = insert.getValues().getExpressions();
        // A ParenthesedExpressionList is itself one row, so it is wrapped as a one-item list;
        // otherwise each item of the list is one row.
        List<?> items = list instanceof ParenthesedExpressionList ? List.of(list) : list;
        Object[][] rows = new Object[items.size()][];
        for (int r = 0; r < rows.length; r++)
        {
            // A row item that is not a list, as in VALUES (a), (b), is a single value and becomes
            // a one-value row.
            List<?> row = items.get(r) instanceof ExpressionList ? (ExpressionList<?>) items.get(r) : List.of(items.get(r));
            // Each row must give exactly one value per target column: with three columns, VALUES
            // (1, 2) fails with 8016.
            if (row.size() != columns.size())
                throw ErrorFactory.error(8016, items.get(r).toString());
            rows[r] = new Object[row.size()];
            // query.constant evaluates each expression without a row, then value converts the
            // result to its column's Java form.
            for (int c = 0; c < row.size(); c++)
                rows[r][c] = value(query.constant((Expression) row.get(c)), columns.get(c));
        }
        return new Command(Command.INSERT, table.nativeTable, columns.toArray(new ColumnMetadata[0]),
                new ColumnMetadata[0], rows);
    }

    private static boolean empty(List<?> list)
    {
        // A null list counts as empty, so absent clauses pass the checks in command.
        return null == list || list.isEmpty();
    }

    private SqlEngine.Table table(Table from) throws SqlEngineException
    {
        // Both names are unquoted before the lookup; when no schema is written, null is passed.
        return engine.findTable(null == from.getSchemaName() ? null : SelectQuery.unquote(from.getSchemaName()),
                SelectQuery.unquote(from.getName()));
    }

    private static ColumnDef column(SqlEngine.Table table, Column column) throws SqlEngineException
    {
        // table.find returns a negative index when the unquoted name is not a column; that raises
        // 8004 with the name as written.
        int index = table.find(SelectQuery.unquote(column.getColumnName()));
        if (index < 0)
            throw ErrorFactory.error(8004, column.getFullyQualifiedName());
        return table.columns.get(index);
    }

    /** The key columns of the table, in key order. */
    private static List<ColumnDef> keys(SqlEngine.Table table) throws SqlEngineException
    {
        // A column with an ordinal of 0 or more is a key column, and its ordinal is its position
        // in the key.
        List<ColumnDef> keys = new ArrayList<>();
        for (ColumnDef column : table.columns)
            if (column.ordinal >= 0)
                keys.add(column);
        // The Command names the rows it writes by their keys, so a keyless table is refused with
        // 8005.
        if (keys.isEmpty())
            throw ErrorFactory.error(8005, "a write to " + table.name + ", a table without a key");
        // Sorting by ordinal puts the keys in key order whatever their order in table.columns:
        // ordinals 1, 0 become 0, 1.
        keys.sort(Comparator.comparingInt(column -> column.ordinal));
        return keys;
    }

    /**
     * SELECT keys, values FROM table [WHERE ...] [ORDER BY ...] [LIMIT ...]: per row the keys, then
     * the values in the forms of their columns.
     */
    private Object[][] select(SqlEngine.Table table, Table from, Expression where, List<OrderByElement> order,
            Limit limit, List<ColumnDef> columns, int keyCount, List<Expression> values) throws SqlEngineException
    {
        // The statement's own FROM table, WHERE, ORDER BY and LIMIT are reused, so the select
        // picks the same rows the write targets.
        PlainSelect select = new PlainSelect().withFromItem(from).withWhere(where);
        for (int i = 0; i < keyCount; i++)
            select.addSelectItem(new Column(table.columnNames.get(table.columns.indexOf(columns.get(i)))));
        for (Expression value : values)
            select.addSelectItem(value);
        select.setOrderByElements(order);
        select.setLimit(limit);
        // query.select runs the built select and returns a cursor over its rows.
        SqlResult result = query.select(select);
        List<Object[]> rows = new ArrayList<>();
        while (result.rows.advance())
        {
            // The row is copied before values are converted in place, so the cursor's own array is
            // left unchanged.
            Object[] row = result.rows.getRow().clone();
            // Keys stay as selected; only positions from keyCount on, the SET values, are
            // converted to the form of their target columns.
            for (int i = keyCount; i < row.length; i++)
                row[i] = value(row[i], columns.get(i));
            rows.add(row);
        }
        result.rows.close();
        return rows.toArray(new Object[0][]);
    }

    /** A value in the Java form its column's type is written in (WireMessage.createField); else 8009. */
    private static Object value(Object value, ColumnDef column) throws SqlEngineException
    {
        // null passes through unchanged for every column type.
        if (null == value)
            return null;
        int type = column.getTypeCode();
        try
        {
            switch (type)
            {
            case Types.INTEGER:
                // intValueExact throws ArithmeticException, a RuntimeException, for a fraction or
                // an out-of-range value, so 2.5 or 3000000000 ends in 8009.
                return SelectQuery.decimal(value).intValueExact();
            case DataType.BIGINT:
                return SelectQuery.decimal(value).longValueExact();
            case Types.DOUBLE:
                // doubleValue rounds and does not throw, so a DOUBLE column accepts any number
                // that decimal returns.
                return SelectQuery.decimal(value).doubleValue();
            case Types.DECIMAL:
                return SelectQuery.decimal(value);
            case Types.BOOLEAN:
            case Types.TIMESTAMP:
                // The coerced value is kept only if it is the type's Java form, a Boolean or a
                // TimestampValue; any other result breaks out to 8009.
                Object converted = SelectQuery.coerce(value, type);
                if (Types.BOOLEAN == type ? converted instanceof Boolean : converted instanceof TimestampValue)
                    return converted;
                break;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
                // Character columns take the value's text form, so 12 becomes "12".
                return value.toString();
            default:
                // Other types keep the value exactly as given.
                return value;
            }
        }
        catch (RuntimeException e)
        {
            // no such value of the type
        }
        // This is reached after a failed conversion or a coerce of the wrong kind; the error names
        // both the value and the column.
        throw ErrorFactory.error(8009, value + " for " + column.getName());
    }
}
