/*
 * Runs SELECT statements parsed by JSqlParser against the engine's tables. A PlainSelect becomes a
 * Block, which resolves the FROM and JOIN tables into Sources and compiles every expression into a
 * Cx closure over a flat row array. Row slots are allocated as columns are first referenced. For a
 * single table, the Block offers the adapter session whatever filter, grouping, aggregates,
 * HAVING, sort and range it accepts, then finishes the remaining work on the fetched rows. Set
 * operations load each side into SortingCursors and combine them pairwise. One instance shares
 * nextParam across everything it evaluates, so unnumbered parameters are consumed in the order
 * constant() meets them.
 */
package com.ellefen.mongodbcloud.sql;

import com.ellefen.mongodbcloud.adapter.AdapterContext;
import com.ellefen.mongodbcloud.adapter.ResultReader;
import com.ellefen.mongodbcloud.adapter.metadata.ColumnDef;
import com.ellefen.mongodbcloud.adapter.query.AndGroup;
import com.ellefen.mongodbcloud.adapter.query.ColumnExpr;
import com.ellefen.mongodbcloud.adapter.query.ColumnNameExpr;
import com.ellefen.mongodbcloud.adapter.query.ComparisonExpr;
import com.ellefen.mongodbcloud.adapter.query.FunctionExpr;
import com.ellefen.mongodbcloud.adapter.query.InClauseExpr;
import com.ellefen.mongodbcloud.adapter.query.NotNullExpr;
import com.ellefen.mongodbcloud.adapter.query.OrGroup;
import com.ellefen.mongodbcloud.adapter.query.Query;
import com.ellefen.mongodbcloud.adapter.query.QueryExpression;
import com.ellefen.mongodbcloud.adapter.query.UnsupportedExpr;
import com.ellefen.mongodbcloud.adapter.query.ValueSource;
import com.ellefen.mongodbcloud.sql.error.ErrorFactory;
import com.ellefen.mongodbcloud.sql.lib.OrderByList;
import com.ellefen.mongodbcloud.sql.navigator.Cursor;
import com.ellefen.mongodbcloud.sql.navigator.ListCursor;
import com.ellefen.mongodbcloud.sql.navigator.SortingCursor;
import com.ellefen.mongodbcloud.sql.types.DataType;
import com.ellefen.mongodbcloud.sql.types.SqlType;
import com.ellefen.mongodbcloud.sql.types.SqlTypeInfo;
import com.ellefen.mongodbcloud.sql.types.TimestampValue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.DateValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitorAdapter;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NotExpression;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.SignedExpression;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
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
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.ExceptOp;
import net.sf.jsqlparser.statement.select.IntersectOp;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.Limit;
import net.sf.jsqlparser.statement.select.MinusOp;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperation;
import net.sf.jsqlparser.statement.select.SetOperationList;

/**
 * Runs one SELECT: the FROM table's query is handed to the adapter session with the parts it
 * takes (WHERE, GROUP BY keys, aggregates, HAVING, sort keys, range); the engine does the rest on
 * the rows: the whole WHERE again, joins, grouping, HAVING, the select list, and, through
 * SortingCursor, ORDER BY, DISTINCT, OFFSET/LIMIT and the set operations.
 */
final class SelectQuery
{
    /** A compiled expression over a row. */
    interface Ev
    {
        /**
         * The row is a plain slot row, or a group row (GROUP BY values, then aggregates) when the
         * expression was compiled as grouped. A null result stands for SQL NULL and, in
         * conditions, for unknown.
         */
        Object eval(Object[] row);
    }

    /** A compiled expression with its engine type, its name and, for a plain column, its slot. */
    static final class Cx
    {
        final Ev ev;
        /**
         * A java.sql.Types code, or the engine's DataType.BIGINT for long literals and counts. It
         * becomes the result column's type and picks the conversion of aggregate values.
         */
        final int type;
        final String name;
        /**
         * Only a plain column gets a slot; computed expressions keep -1, which is how GROUP BY
         * keys and hash-join keys reject anything but columns.
         */
        int slot = -1;
        /**
         * Set only for a table column. Push-down uses it to decide whether an expression can go to
         * the adapter as a column.
         */
        ColumnDef column;
        /** The key of the aggregate this expression reads. */
        String aggregate;

        Cx(Ev ev, int type, String name)
        {
            this.ev = ev;
            this.type = type;
            this.name = name;
        }
    }

    /** An aggregate: function code 71 COUNT(*) .. 75 AVG, and the column it reads (-1 for *). */
    static class Agg
    {
        /**
         * 71 to 75 by position in AGGREGATES, or COUNT_COLUMN when COUNT has an argument.
         */
        final int code;
        /**
         * "A" followed by the number of aggregates seen before it, e.g. A0, A1. The adapter
         * returns the value under this key, and sort push-down names the aggregate by it.
         */
        final String key;
        /**
         * Null for COUNT(*); otherwise compiled over plain rows, since aggregates read ungrouped
         * rows.
         */
        final Cx argument;
        final boolean distinct;

        Agg(int code, String key, Cx argument, boolean distinct)
        {
            this.code = code;
            this.key = key;
            this.argument = argument;
            this.distinct = distinct;
        }

        /**
         * Both COUNT forms give BIGINT. SUM gives BIGINT over an integer argument and DOUBLE
         * otherwise, AVG always gives DOUBLE, and MIN and MAX keep the argument's type.
         */
        int type()
        {
            switch (code)
            {
            case 71:
            case COUNT_COLUMN:
                return DataType.BIGINT;
            case 72:
                return isInteger(argument.type) ? DataType.BIGINT : Types.DOUBLE;
            case 75:
                return Types.DOUBLE;
            default:
                return argument.type;
            }
        }
    }

    /**
     * The index here plus 71 is the aggregate code: COUNT 71, SUM 72, MIN 73, MAX 74, AVG 75.
     */
    private static final String[] AGGREGATES = { "COUNT", "SUM", "MIN", "MAX", "AVG" };

    private final SqlEngine engine;
    private final Object[] params;
    /**
     * Advanced by constant() each time it evaluates a parameter that has no explicit index.
     */
    private int nextParam;

    SelectQuery(SqlEngine engine, Object[] params)
    {
        this.engine = engine;
        this.params = params;
    }

    /** Parses one statement; {call ...}, the JDBC escape, as the CALL it holds. */
    static Statement parse(String sql) throws SqlEngineException
    {
        // Only a pair of outer braces is stripped; the text inside, e.g. "call p(1)", goes to the
        // parser as it stands.
        String text = sql.trim();
        if (text.startsWith("{") && text.endsWith("}"))
            text = text.substring(1, text.length() - 1);
        try
        {
            return CCJSqlParserUtil.parse(text);
        }
        catch (JSQLParserException e)
        {
            // Reports the parser's cause if there is one, keeping only its first line. With no
            // message at all, the SQL text itself is reported.
            String message = null == e.getCause() ? e.getMessage() : e.getCause().getMessage();
            throw ErrorFactory.error(8002, null == message ? sql : message.split("\n")[0]);
        }
    }

    SqlResult run(Statement statement, String sql) throws SqlEngineException
    {
        // Any other statement is refused with its first word in upper case, e.g. "update t set
        // ..." is reported as UPDATE.
        if (!(statement instanceof Select))
            throw ErrorFactory.error(8005, sql.trim().split("\\s+")[0].toUpperCase());
        return select((Select) statement);
    }

    SqlResult select(Select select) throws SqlEngineException
    {
        // A parenthesized select unwraps to its inner select; a plain select runs as one Block.
        if (select instanceof PlainSelect)
            return new Block((PlainSelect) select).run();
        if (select instanceof ParenthesedSelect)
            return select(((ParenthesedSelect) select).getSelect());
        if (select instanceof SetOperationList)
            return setOperation((SetOperationList) select);
        throw ErrorFactory.error(8005, select.toString());
    }

    // ---------------------------------------------------------------- set operations

    private SqlResult setOperation(SetOperationList list) throws SqlEngineException
    {
        // Results fold from the left: each further select is combined with the accumulated result,
        // so A EXCEPT B INTERSECT C runs as (A EXCEPT B) INTERSECT C. The first select's columns
        // are kept as the result's columns.
        SqlResult left = select(list.getSelect(0));
        ResultColumn[] columns = left.columns;
        for (int i = 1; i < list.getSelects().size(); i++)
        {
            SqlResult right = select(list.getSelect(i));
            if (right.columns.length != columns.length)
                throw ErrorFactory.error(8005, "set operation of selects with different column counts");
            SetOperation op = list.getOperation(i - 1);
            // No sort keys here; the cursor is used only to load, merge and intersect the two
            // sides' rows.
            SqlStatement stmt = statement(columns, columns.length, new SortOrder(new int[0], new boolean[0], new boolean[0]));
            // The left side loads as distinct and the right side does not, so the combined result
            // of each step comes from a distinct left set.
            SortingCursor merged = load(stmt, left.rows, true, null);
            // EXCEPT and MINUS both go through mergeWith and INTERSECT through intersectWith. Any
            // other operation, UNION included, is refused.
            if (op instanceof ExceptOp || op instanceof MinusOp)
                merged.mergeWith(stmt, load(stmt, right.rows, false, null));
            else if (op instanceof IntersectOp)
                merged.intersectWith(stmt, load(stmt, right.rows, false, null));
            else
                throw ErrorFactory.error(8005, op.toString());
            merged.endLoad(stmt);
            left = new SqlResult(columns, merged);
        }
        List<OrderByElement> order = list.getOrderByElements();
        int[] range = range(list.getLimit(), null == list.getOffset() ? null : list.getOffset().getOffset());
        // Without ORDER BY, LIMIT or OFFSET the folded result is returned unchanged, with no
        // further pass over the rows.
        if ((null == order || order.isEmpty()) && null == range)
            return left;
        int[] keys = new int[null == order ? 0 : order.size()];
        boolean[] descending = new boolean[keys.length];
        for (int k = 0; k < keys.length; k++)
        {
            // Keys can only name positions or labels of the first select's columns, because no
            // item expressions are passed. For example, ORDER BY 2 becomes key index 1.
            keys[k] = outputPosition(order.get(k).getExpression(), columns, null);
            if (keys[k] < 0)
                throw ErrorFactory.error(8004, order.get(k).getExpression().toString());
            descending[k] = !order.get(k).isAsc();
        }
        SqlStatement stmt = statement(columns, columns.length, new SortOrder(keys, descending, nullsFirst(order)));
        return new SqlResult(columns, load(stmt, left.rows, false, range));
    }

    /** A statement whose plan is a select of these columns in this order. */
    private SqlStatement statement(ResultColumn[] columns, int visible, SortOrder order)
    {
        SortedColumnSet set = new SortedColumnSet(columns, visible, order);
        SqlStatement stmt = new SqlStatement(engine, new QueryPlan(new SelectNode(set)));
        // When the cloudresultmemoryrows setting is present, its value becomes the statement's
        // sortRowLimit. A value below 1 is raised to 1, and a non-numeric value leaves the
        // default.
        Object rows = engine.settings.get("cloudresultmemoryrows");
        if (null != rows)
        {
            try
            {
                stmt.sortRowLimit = Math.max(1, Integer.parseInt(rows.toString()));
            }
            catch (NumberFormatException e)
            {
                // the default limit stays
            }
        }
        return stmt;
    }

    /** Loads the rows into a sorting cursor with the statement's keys; range is {offset, limit}. */
    private static SortingCursor load(SqlStatement stmt, Cursor rows, boolean distinct, int[] range)
    {
        // A fresh column set is built for each load, copying the plan's definitions, visible count
        // and order. Setting distinct on the copy therefore leaves the statement's plan as it was.
        SortedColumnSet plan = (SortedColumnSet) ((SelectNode) stmt.plan.root).columns;
        SortedColumnSet columns = new SortedColumnSet(plan.definitions, plan.visibleColumnCount, plan.sortOrder);
        columns.distinct = distinct;
        int offset = null == range ? 0 : range[0];
        // Without a range, the limit is Integer.MAX_VALUE minus the offset (0 here), so offset
        // plus limit never exceeds Integer.MAX_VALUE.
        int limit = null == range ? Integer.MAX_VALUE - offset : range[1];
        SortingCursor cursor = new SortingCursor(stmt, columns, new int[] { offset, limit });
        while (rows.advance())
            cursor.addRow(rows.getRow().clone());
        // The source cursor is closed once drained; endLoad then finishes loading before the
        // cursor is read.
        rows.close();
        cursor.endLoad(stmt);
        return cursor;
    }

    /** NULLS FIRST/LAST of each key; without one, nulls sort low as MongoDB sorts them: first ascending. */
    private static boolean[] nullsFirst(List<OrderByElement> order)
    {
        boolean[] first = new boolean[null == order ? 0 : order.size()];
        for (int k = 0; k < first.length; k++)
        {
            OrderByElement.NullOrdering nulls = order.get(k).getNullOrdering();
            // Example: ORDER BY x gives true and ORDER BY x DESC gives false. ORDER BY x DESC
            // NULLS FIRST gives true, because an explicit ordering always wins.
            first[k] = null == nulls ? order.get(k).isAsc() : OrderByElement.NullOrdering.NULLS_FIRST == nulls;
        }
        return first;
    }

    /** {offset, limit} of LIMIT/OFFSET, null when neither is given. */
    private int[] range(Limit limit, Expression offset) throws SqlEngineException
    {
        // LIMIT ALL, LIMIT NULL and a LIMIT without a row count all count as no limit.
        boolean noLimit = null == limit || null == limit.getRowCount() || limit.isLimitAll() || limit.isLimitNull();
        if (noLimit && null == offset)
            return null;
        int skip = null == offset ? 0 : intValue(offset);
        // Example: OFFSET 5 alone gives {5, Integer.MAX_VALUE - 5}; LIMIT 10 OFFSET 5 gives {5,
        // 10}. The min keeps skip plus count at most Integer.MAX_VALUE.
        int count = noLimit ? Integer.MAX_VALUE - skip : intValue(limit.getRowCount());
        return new int[] { skip, Math.min(count, Integer.MAX_VALUE - skip) };
    }

    private int intValue(Expression expression) throws SqlEngineException
    {
        // Any literal or bound parameter that is a non-negative Number passes. Fractions are cut
        // by intValue, so 2.7 gives 2.
        Object value = constant(expression);
        if (!(value instanceof Number) || ((Number) value).intValue() < 0)
            throw ErrorFactory.error(8009, expression.toString());
        return ((Number) value).intValue();
    }

    /**
     * The output column an ORDER BY expression names: a position (1..), a label, or the same
     * expression as a select item; -1 when none.
     */
    private static int outputPosition(Expression expression, ResultColumn[] columns, List<Expression> items)
            throws SqlEngineException
    {
        // Positions are 1-based and must fall within the columns given. ORDER BY 1 gives index 0;
        // ORDER BY 3 over two columns is an error rather than -1.
        if (expression instanceof LongValue)
        {
            long position = ((LongValue) expression).getValue();
            if (position < 1 || position > columns.length)
                throw ErrorFactory.error(8004, expression.toString());
            return (int) position - 1;
        }
        // Only an unqualified name can match a label; the match ignores case, and the first such
        // label wins.
        if (expression instanceof Column && null == ((Column) expression).getTable())
        {
            String name = unquote(((Column) expression).getColumnName());
            for (int i = 0; i < columns.length; i++)
                if (name.equalsIgnoreCase(columns[i].label))
                    return i;
        }
        // Finally, the ORDER BY text is compared with each select item's text, ignoring case.
        // Star-expanded items are null and never match.
        for (int i = 0; null != items && i < items.size(); i++)
            if (null != items.get(i) && items.get(i).toString().equalsIgnoreCase(expression.toString()))
                return i;
        return -1;
    }

    // ---------------------------------------------------------------- one SELECT

    /** One table of the FROM: its alias and the slots of the row it fills. */
    private static final class Source
    {
        /**
         * slots and columns are parallel lists: slots.get(i) is the row slot holding table column
         * columns.get(i). column() fills them as references appear, and their order is the order
         * of the adapter query's columns that fetch reads back.
         */
        final SqlEngine.Table table;
        final String alias;
        final List<Integer> slots = new ArrayList<>();
        final List<Integer> columns = new ArrayList<>();

        Source(SqlEngine.Table table, String alias)
        {
            this.table = table;
            this.alias = alias;
        }
    }

    /**
     * Holds the state of one PlainSelect. The sources are kept in FROM order, and slotSource sets
     * the width of a plain row. The aggregates are kept under their normalized text, in first-seen
     * order, and that order fixes their positions after the GROUP BY values in a group row.
     */
    private final class Block
    {
        final PlainSelect select;
        final List<Source> sources = new ArrayList<>();
        /** The source of each slot of the row. */
        final List<Source> slotSource = new ArrayList<>();
        final List<Cx> groups = new ArrayList<>();
        final Map<String, Agg> aggs = new LinkedHashMap<>();
        /**
         * True when there is a GROUP BY, or when the select list or HAVING holds an aggregate.
         * Output expressions then compile over group rows.
         */
        boolean grouping;

        Block(PlainSelect select)
        {
            this.select = select;
        }

        SqlResult run() throws SqlEngineException
        {
            // FROM must name a plain table; subqueries and other items are refused.
            if (!(select.getFromItem() instanceof net.sf.jsqlparser.schema.Table))
                throw ErrorFactory.error(8005, "FROM " + select.getFromItem());
            sources.add(source((net.sf.jsqlparser.schema.Table) select.getFromItem()));
            List<Join> joins = null == select.getJoins() ? List.of() : select.getJoins();
            for (Join join : joins)
            {
                // Only plain-table joins without RIGHT, FULL, NATURAL or USING are accepted. That
                // leaves inner, LEFT and cross joins, with or without ON.
                if (!(join.getRightItem() instanceof net.sf.jsqlparser.schema.Table)
                        || join.isRight() || join.isFull() || join.isNatural() || !join.getUsingColumns().isEmpty())
                    throw ErrorFactory.error(8005, join.toString());
                sources.add(source((net.sf.jsqlparser.schema.Table) join.getRightItem()));
            }

            // compile everything first: the slots the rows need are known afterwards
            Cx where = null == select.getWhere() ? null : compile(select.getWhere(), false);
            List<Cx> on = new ArrayList<>();
            for (Join join : joins)
                on.add(join.getOnExpressions().isEmpty() ? null : compile(and(join.getOnExpressions()), false));
            grouping = null != select.getGroupBy() || hasAggregate(select.getHaving());
            for (SelectItem<?> item : select.getSelectItems())
                grouping |= hasAggregate(item.getExpression());
            if (null != select.getGroupBy())
            {
                for (Object key : select.getGroupBy().getGroupByExpressionList())
                {
                    // A key must be a plain column; a key with no slot, such as a literal, is
                    // refused.
                    Cx group = compile((Expression) key, false);
                    if (group.slot < 0)
                        throw ErrorFactory.error(8005, "GROUP BY " + key);
                    groups.add(group);
                }
            }
            List<Cx> outputs = new ArrayList<>();
            List<String> labels = new ArrayList<>();
            List<Expression> itemExpressions = new ArrayList<>();
            for (SelectItem<?> item : select.getSelectItems())
            {
                Expression expression = item.getExpression();
                // * and t.* expand to every column of each matching source, in table order. They
                // are refused when grouping, and a qualifier that matches no source is an error.
                // Expanded items get null item expressions, so ORDER BY text matching skips them.
                if (expression instanceof AllColumns || expression instanceof AllTableColumns)
                {
                    if (grouping)
                        throw ErrorFactory.error(8011, expression.toString());
                    String qualifier = expression instanceof AllTableColumns
                            ? ((AllTableColumns) expression).getTable().getName() : null;
                    boolean found = false;
                    for (Source source : sources)
                    {
                        if (null != qualifier && !matches(source, unquote(qualifier)))
                            continue;
                        found = true;
                        for (String name : source.table.columnNames)
                        {
                            outputs.add(column(source, source.table.find(name)));
                            labels.add(name);
                            itemExpressions.add(null);
                        }
                    }
                    if (!found)
                        throw ErrorFactory.error(8003, qualifier);
                    continue;
                }
                Cx output = compile(expression, grouping);
                outputs.add(output);
                // Without an alias, the label is the column's name in its table, or the
                // expression's text for anything else.
                labels.add(null != item.getAlias() ? unquote(item.getAlias().getName()) : output.name);
                itemExpressions.add(expression);
            }
            // visible fixes the count of returned columns; hidden ORDER BY keys are appended after
            // it.
            int visible = outputs.size();
            ResultColumn[] columns = new ResultColumn[visible];
            for (int i = 0; i < visible; i++)
                columns[i] = resultColumn(outputs.get(i), labels.get(i));

            // ORDER BY: select items by position, label or text, else hidden columns after them
            List<OrderByElement> order = null == select.getOrderByElements() ? List.of() : select.getOrderByElements();
            int[] keys = new int[order.size()];
            boolean[] descending = new boolean[order.size()];
            boolean[] nullsFirst = nullsFirst(order);
            List<Cx> sortKeys = new ArrayList<>();
            for (int k = 0; k < keys.length; k++)
            {
                Expression expression = order.get(k).getExpression();
                // A key outside the select list is compiled on its own and appended as a hidden
                // output, which DISTINCT refuses. For example, SELECT a FROM t ORDER BY b gives
                // outputs [a, b], keys [1] and visible 1.
                keys[k] = outputPosition(expression, columns, itemExpressions);
                Cx key = keys[k] >= 0 ? outputs.get(keys[k]) : compile(expression, grouping);
                if (keys[k] < 0)
                {
                    if (null != select.getDistinct())
                        throw ErrorFactory.error(8005, "ORDER BY " + expression + " not in the DISTINCT select list");
                    keys[k] = outputs.size();
                    outputs.add(key);
                }
                sortKeys.add(key);
                descending[k] = !order.get(k).isAsc();
            }
            // HAVING is compiled over group rows, so it may read only GROUP BY columns and
            // aggregates.
            Cx having = null == select.getHaving() ? null : compile(select.getHaving(), true);
            int[] range = range(select.getLimit(), null == select.getOffset() ? null : select.getOffset().getOffset());
            boolean distinct = null != select.getDistinct();

            // push down to the adapter what it takes, read the rows
            List<Object[]> rows;
            boolean sorted = false;
            boolean ranged = false;
            if (1 == sources.size())
            {
                Source source = sources.get(0);
                Pushed pushed;
                // A NULLS FIRST on a descending key, or a NULLS LAST on an ascending one, differs
                // from what nullsFirst assumes by default. In that case sortKeys becomes null,
                // which keeps the whole sort off the adapter.
                for (OrderByElement element : order)
                    if (OrderByElement.NullOrdering.NULLS_FIRST == element.getNullOrdering() && !element.isAsc()
                            || OrderByElement.NullOrdering.NULLS_LAST == element.getNullOrdering() && element.isAsc())
                        sortKeys = null;
                try
                {
                    // Under DISTINCT neither sort nor range is pushed, because both must apply to
                    // the rows left after duplicates are removed.
                    pushed = push(true, source, where, having, distinct ? null : sortKeys, descending, distinct ? null : range);
                    rows = fetch(source, pushed);
                }
                catch (DriverException e)
                {
                    // 9548: the server did not run the pushed-down request; the engine does it all
                    if (9548 != e.getErrorCode())
                        throw e;
                    // This retry runs with allowed false, so push makes none of the session calls
                    // for filter, grouping, sort or range.
                    pushed = push(false, source, where, having, null, null, null);
                    rows = fetch(source, pushed);
                }
                sorted = pushed.sorted;
                ranged = pushed.ranged;
                // Rows the adapter did not group are filtered again with the full WHERE here,
                // because the pushed filter may hold only some of its conjuncts. Grouping then
                // happens in the engine.
                if (!pushed.grouped)
                {
                    rows = filter(rows, where);
                    if (grouping)
                        rows = group(rows);
                }
            }
            else
            {
                // each table takes the WHERE conjuncts on its own columns (all reject nulls, LEFT JOIN too)
                rows = fetch(sources.get(0), push(true, sources.get(0), where, null, null, null, null));
                // Joins fold from the left in FROM order: join j combines the rows so far with
                // sources[j + 1].
                for (int j = 0; j < joins.size(); j++)
                    rows = join(rows, sources.get(j + 1), where, on.get(j), joins.get(j).isLeft());
                rows = filter(rows, where);
                if (grouping)
                    rows = group(rows);
            }
            // An aggregate query without GROUP BY still yields one row over no rows. For example,
            // COUNT(*) gives 0 and SUM gives NULL.
            if (grouping && groups.isEmpty() && rows.isEmpty())
                rows.add(emptyGroup());
            // HAVING also runs here over the group rows, whichever side did the grouping.
            rows = filter(rows, having);

            // Every output is evaluated on each row, the hidden sort keys included, so the sorting
            // cursor can read them.
            List<Object[]> out = new ArrayList<>(rows.size());
            for (Object[] row : rows)
            {
                Object[] values = new Object[outputs.size()];
                for (int i = 0; i < values.length; i++)
                    values[i] = outputs.get(i).ev.eval(row);
                out.add(values);
            }
            Cursor cursor = new ListCursor(out);
            // A sorting cursor is needed only if the adapter did not sort, if DISTINCT is asked
            // for, or if a range is still unapplied.
            boolean sort = !sorted && keys.length > 0;
            if (sort || distinct || (null != range && !ranged))
            {
                // Hidden key columns get empty labels. The cursor sees all outputs, but only the
                // first visible ones form the select list.
                ResultColumn[] all = Arrays.copyOf(columns, outputs.size());
                for (int i = visible; i < all.length; i++)
                    all[i] = resultColumn(outputs.get(i), "");
                SqlStatement stmt = statement(all, visible, new SortOrder(keys, descending, nullsFirst));
                cursor = load(stmt, cursor, distinct, ranged ? null : range);
            }
            // When hidden keys exist, VisibleCursor drops them from each row returned.
            return new SqlResult(columns, visible == outputs.size() ? cursor : new VisibleCursor(cursor, visible));
        }

        private Source source(net.sf.jsqlparser.schema.Table from) throws SqlEngineException
        {
            // Schema and table names are unquoted before lookup; a missing schema is passed as
            // null.
            SqlEngine.Table table = engine.findTable(null == from.getSchemaName() ? null : unquote(from.getSchemaName()),
                    unquote(from.getName()));
            // The alias stays null when none is given; matches then compares qualifiers with the
            // table's name.
            return new Source(table, null == from.getAlias() ? null : unquote(from.getAlias().getName()));
        }

        private ResultColumn resultColumn(Cx cx, String label)
        {
            // Only plain columns carry a column name, table, schema, precision and digits.
            // Computed outputs keep an empty table and schema and zero sizes.
            ResultColumn column = new ResultColumn(new DataType(cx.type), label);
            if (null != cx.column)
            {
                Source source = slotSource.get(cx.slot);
                column.name = source.table.nameOf(cx.column);
                column.table = source.table.name;
                column.schema = source.table.schema;
                column.precision = cx.column.getPrecision();
                column.scale = cx.column.digits;
            }
            return column;
        }

        // ------------------------------------------------------------ push-down

        /** What the adapter took of a query. */
        final class Pushed
        {
            Query query;
            /**
             * True when the adapter grouped, so each fetched row holds the GROUP BY values
             * followed by the aggregates, not slot values.
             */
            boolean grouped;
            /**
             * Set when the adapter accepted the sort, so the engine skips its own ORDER BY pass.
             */
            boolean sorted;
            boolean ranged;
            /** The aggregates in the order of the row, when grouped. */
            List<Agg> aggregates;
        }

        /**
         * Builds the adapter query for one source and offers it parts through the session. Each
         * session call reports whether the part was accepted. A refusal during grouping abandons
         * that attempt; otherwise the function falls back to a plain column query.
         */
        private Pushed push(boolean allowed, Source source, Cx where, Cx having, List<Cx> sortKeys, boolean[] descending,
                int[] range)
        {
            AdapterContext session = engine.getSession();
            // Turns false when a WHERE conjunct has no adapter form. Grouping, sort and range
            // push-down then stay in the engine, because they must follow the complete WHERE.
            boolean[] whereComplete = { true };
            com.ellefen.mongodbcloud.adapter.query.Expression filter = null;
            if (null != select.getWhere() && null != where)
                filter = conjunction(select.getWhere(), source, whereComplete);
            // The adapter may group only for a single table whose whole WHERE it takes, and only
            // when every aggregate and key passes aggregatesPushable.
            if (allowed && grouping && aggregatesPushable() && whereComplete[0] && 1 == sources.size())
            {
                // the adapter groups: the rows are the groups (keys, then aggregates)
                for (int attempt = 0; attempt < 2; attempt++)
                {
                    Pushed pushed = new Pushed();
                    pushed.query = query(source, groups, filter);
                    // A query the session does not call simple ends grouping push-down, and the
                    // code falls through to the plain column query.
                    if (!session.isSimpleSelect(pushed.query))
                        break;
                    boolean ok = null == filter || session.executeSingleQuery(pushed.query, new QueryExpression(filter));
                    if (ok && !groups.isEmpty())
                    {
                        // The GROUP BY columns go to executeBatchWrite in GROUP BY order. Fetch
                        // reads them back from the group rows in that same order.
                        QueryExpression[] keys = new QueryExpression[groups.size()];
                        for (int i = 0; i < keys.length; i++)
                            keys[i] = new QueryExpression(new ColumnExpr(groups.get(i).column));
                        ok = session.executeBatchWrite(pushed.query, keys);
                    }
                    // The aggregates are recorded in map order, the order fetch reads their values
                    // in and the order compile used for their group-row positions.
                    pushed.aggregates = new ArrayList<>(aggs.values());
                    if (ok && !aggs.isEmpty())
                    {
                        QueryExpression[] items = new QueryExpression[aggs.size()];
                        int i = 0;
                        for (Agg agg : aggs.values())
                            items[i++] = new QueryExpression(function(agg));
                        ok = session.executeBatchQuery(pushed.query, items);
                    }
                    boolean[] havingComplete = { 0 == attempt };
                    if (ok && null != having && 0 == attempt)
                    {
                        com.ellefen.mongodbcloud.adapter.query.Expression translated =
                                translate(select.getHaving(), source, havingComplete);
                        // HAVING counts as accepted only when every part of it translated and the
                        // session took it.
                        ok = havingComplete[0] && session.executeUpdateQuery(pushed.query, null, new QueryExpression(translated));
                    }
                    if (!ok)
                        continue;
                    pushed.grouped = true;
                    // Sort and range are offered only when the adapter also applied HAVING. A
                    // range taken before an engine-side HAVING would count rows that HAVING later
                    // drops.
                    if (null == having || havingComplete[0])
                        sortAndRange(pushed, sortKeys, descending, range);
                    return pushed;
                }
            }
            Pushed pushed = new Pushed();
            List<Cx> slots = new ArrayList<>();
            // The query's columns follow source.columns, the order fetch uses to place values into
            // slots.
            for (int index : source.columns)
                slots.add(column(source, index));
            pushed.query = query(source, slots, filter);
            // With allowed false, or for a query that is not simple, the query goes back without
            // the filter call.
            if (!allowed || !session.isSimpleSelect(pushed.query))
                return pushed;
            boolean ok = null == filter || session.executeSingleQuery(pushed.query, new QueryExpression(filter));
            // Sort and range are offered only for a single ungrouped table whose whole WHERE the
            // adapter took.
            if (!grouping && 1 == sources.size() && ok && whereComplete[0])
                sortAndRange(pushed, sortKeys, descending, range);
            return pushed;
        }

        /** Sort keys and range for the adapter, when every key is a column or an aggregate. */
        private void sortAndRange(Pushed pushed, List<Cx> sortKeys, boolean[] descending, int[] range)
        {
            // Null keys mean the sort must stay in the engine (DISTINCT, or a null ordering the
            // adapter does not follow), and then the range stays there too.
            if (null == sortKeys)
                return;
            if (!sortKeys.isEmpty())
            {
                OrderByList list = new OrderByList();
                for (int k = 0; k < sortKeys.size(); k++)
                {
                    Cx key = sortKeys.get(k);
                    SqlExpression expression;
                    // A column key goes by its native index, but under grouping only when it is a
                    // GROUP BY column. An aggregate key goes by its name when grouped. Any other
                    // key returns early, leaving both sort and range to the engine.
                    if (null != key.column && (!pushed.grouped || groupIndex(key.slot) >= 0))
                        expression = new ColumnReference(nativeIndex(key));
                    else if (pushed.grouped && null != key.aggregate)
                        expression = new NamedExpression(0, key.aggregate);
                    else
                        return;
                    list.add(new OrderByItem(new SqlExpression[] { expression }, descending[k]));
                }
                // If the session refuses the sort, the range is not pushed either, since it must
                // follow the sort.
                if (!engine.getSession().setSortOrder(pushed.query, list))
                    return;
                pushed.sorted = true;
            }
            // A range can also be pushed with no sort keys, for a query without ORDER BY.
            if (null != range)
            {
                engine.getSession().setRange(pushed.query, range[0], range[1]);
                pushed.ranged = true;
            }
        }

        private int nativeIndex(Cx key)
        {
            // The chain runs slot, then source, then position in source.slots, then table column
            // index, then native index. For example, if slot 4 is the second slot of its source,
            // columns.get(1) is looked up in nativeIndex.
            Source source = slotSource.get(key.slot);
            return source.table.nativeIndex.get(source.columns.get(source.slots.indexOf(key.slot)));
        }

        private boolean aggregatesPushable()
        {
            // DISTINCT aggregates, COUNT(column) and aggregates over computed arguments are kept
            // in the engine, as are computed GROUP BY keys.
            for (Agg agg : aggs.values())
                if (agg.distinct || COUNT_COLUMN == agg.code || (null != agg.argument && null == agg.argument.column))
                    return false;
            for (Cx group : groups)
                if (null == group.column)
                    return false;
            return true;
        }

        private FunctionExpr function(Agg agg)
        {
            // COUNT(*), AVG and aggregates without a column argument are typed DOUBLE, and SUM is
            // always passed as DOUBLE. MIN and MAX take their column's data type.
            SqlType type = 71 == agg.code || 75 == agg.code || !(null != agg.argument && null != agg.argument.column)
                    ? SqlType.DOUBLE : agg.argument.column.getDataType();
            return new FunctionExpr(agg.code, agg.key, 72 == agg.code ? SqlType.DOUBLE : type,
                    null == agg.argument ? null : new ColumnExpr(agg.argument.column), false);
        }

        private Query query(Source source, List<Cx> columns, com.ellefen.mongodbcloud.adapter.query.Expression filter)
        {
            // Flags mark the native columns the query reads; query.columns lists them in the order
            // of the given Cx list.
            boolean[] flags = new boolean[source.table.nativeTable.getColumnCount()];
            Query query = new Query(source.table.nativeTable, filter, 1, flags);
            for (Cx cx : columns)
            {
                flags[nativeIndex(cx)] = true;
                query.columns.add(cx.column);
            }
            return query;
        }

        /** The WHERE conjuncts the adapter can take, as one expression; null when none. */
        private com.ellefen.mongodbcloud.adapter.query.Expression conjunction(Expression where, Source source,
                boolean[] complete)
        {
            // Example: for a = 1 AND f(b) > 2 AND c IS NOT NULL, if f(b) > 2 has no adapter form,
            // the result is AND(a = 1, c IS NOT NULL) and complete turns false.
            List<Expression> parts = new ArrayList<>();
            split(where, parts);
            List<com.ellefen.mongodbcloud.adapter.query.Expression> taken = new ArrayList<>();
            for (Expression part : parts)
            {
                boolean[] ok = { true };
                com.ellefen.mongodbcloud.adapter.query.Expression translated = translate(part, source, ok);
                if (ok[0])
                    taken.add(translated);
                else
                    complete[0] = false;
            }
            return taken.isEmpty() ? null : 1 == taken.size() ? taken.get(0) : new AndGroup(taken);
        }

        private void split(Expression expression, List<Expression> parts)
        {
            while (expression instanceof Parenthesis)
                expression = ((Parenthesis) expression).getExpression();
            if (expression instanceof AndExpression)
            {
                split(((AndExpression) expression).getLeftExpression(), parts);
                split(((AndExpression) expression).getRightExpression(), parts);
            }
            else
                parts.add(expression);
        }

        /** The adapter's form of an expression; complete[0] turns false where it has none. */
        private com.ellefen.mongodbcloud.adapter.query.Expression translate(Expression e, Source source, boolean[] complete)
        {
            try
            {
                // NOT BETWEEN has no branch here and so becomes unsupported; BETWEEN is rewritten
                // as two comparisons.
                if (e instanceof Between && !((Between) e).isNot())
                    return translate(between((Between) e), source, complete);
                if (e instanceof Parenthesis)
                    return translate(((Parenthesis) e).getExpression(), source, complete);
                // A failure on either side of an AND or OR marks the whole expression incomplete.
                // conjunction then drops that whole conjunct.
                if (e instanceof AndExpression || e instanceof OrExpression)
                {
                    List<com.ellefen.mongodbcloud.adapter.query.Expression> operands = new ArrayList<>();
                    operands.add(translate(((net.sf.jsqlparser.expression.BinaryExpression) e).getLeftExpression(), source, complete));
                    operands.add(translate(((net.sf.jsqlparser.expression.BinaryExpression) e).getRightExpression(), source, complete));
                    return e instanceof AndExpression ? new AndGroup(operands) : new OrGroup(operands);
                }
                if (e instanceof ComparisonOperator)
                {
                    ComparisonOperator c = (ComparisonOperator) e;
                    int op = operator(c);
                    // When the left side is neither a column nor a function, as in 5 < x, the
                    // sides swap and the operator mirrors. >= and <= swap, > and < swap, and = and
                    // <> stay the same.
                    boolean flipped = !(c.getLeftExpression() instanceof Column || c.getLeftExpression() instanceof Function);
                    Expression operand = flipped ? c.getRightExpression() : c.getLeftExpression();
                    // A non-constant side makes constant throw. The catch below turns that into an
                    // unsupported part.
                    Object value = constant(flipped ? c.getLeftExpression() : c.getRightExpression());
                    if (flipped)
                        op = 22 == op ? 25 : 23 == op ? 24 : 24 == op ? 23 : 25 == op ? 22 : op;
                    com.ellefen.mongodbcloud.adapter.query.Expression left = operand(operand, source);
                    // The comparison is pushed only when the operator is known, the literal is
                    // non-null and the operand is a column or pushable aggregate. So x = NULL
                    // never reaches the adapter.
                    if (op > 0 && null != value && null != left)
                    {
                        ColumnDef column = left.getColumnRef() == null ? null : left.getColumnRef().getColumn();
                        if (null != column)
                            value = coerce(value, DataType.jdbcTypeOf(column.getTypeCode()));
                        return new ComparisonExpr(left, op, new ValueSource(typeOf(value), value));
                    }
                }
                else if (e instanceof InExpression && !((InExpression) e).isNot()
                        && ((InExpression) e).getRightExpression() instanceof ExpressionList)
                {
                    com.ellefen.mongodbcloud.adapter.query.Expression left = operand(((InExpression) e).getLeftExpression(), source);
                    ExpressionList<?> list = (ExpressionList<?>) ((InExpression) e).getRightExpression();
                    ValueSource[] values = new ValueSource[list.size()];
                    // IN is pushed only for a column operand. A literal that is NULL, or that
                    // turns null through coerce, drops the whole push-down.
                    for (int i = 0; null != left && null != left.getColumnRef() && i < values.length; i++)
                    {
                        Object value = coerce(constant(list.get(i)), DataType.jdbcTypeOf(left.getColumnRef().getColumn().getTypeCode()));
                        if (null == value)
                            left = null;
                        else
                            values[i] = new ValueSource(typeOf(value), value);
                    }
                    if (null != left && null != left.getColumnRef())
                        return new InClauseExpr(left, values);
                }
                else if (e instanceof IsNullExpression && ((IsNullExpression) e).isNot())
                {
                    com.ellefen.mongodbcloud.adapter.query.Expression left = operand(((IsNullExpression) e).getLeftExpression(), source);
                    if (left instanceof ColumnExpr)
                        return new NotNullExpr(new ColumnNameExpr(left));
                }
            }
            catch (RuntimeException ex)
            {
                // left to the engine
            }
            // Also reached by a recognized shape with unusable operands, e.g. a comparison of two
            // columns.
            complete[0] = false;
            return new UnsupportedExpr();
        }

        /** A column of the source, or (HAVING) an aggregate, in the adapter's form; else null. */
        private com.ellefen.mongodbcloud.adapter.query.Expression operand(Expression e, Source source) throws SqlEngineException
        {
            if (e instanceof Column)
            {
                // Compiling registers the column's slot if it is new, so pushing a condition can
                // widen the rows.
                Cx cx = compile(e, false);
                // A column of another source is not pushed here; during a join each source takes
                // only conjuncts on its own columns.
                if (null != cx.column && slotSource.get(cx.slot) == source)
                    return new ColumnExpr(cx.column);
            }
            else if (e instanceof Function && grouping)
            {
                // Only an aggregate already registered from the select list or HAVING can be used;
                // a lookup never adds one.
                Agg agg = aggs.get(aggregateText((Function) e));
                if (null != agg)
                    return function(agg);
            }
            return null;
        }

        // ------------------------------------------------------------ rows

        private List<Object[]> fetch(Source source, Pushed pushed)
        {
            List<Object[]> rows = new ArrayList<>();
            ResultReader reader = engine.getSession().executeQuery(pushed.query, 0, false);
            while (reader.next())
            {
                if (pushed.grouped)
                {
                    // A group row is laid out as the GROUP BY values in key order, then one value
                    // per aggregate in the order of pushed.aggregates.
                    Object[] row = new Object[groups.size() + pushed.aggregates.size()];
                    for (int i = 0; i < groups.size(); i++)
                        row[i] = reader.getColumnValue(i);
                    for (int i = 0; i < pushed.aggregates.size(); i++)
                    {
                        Agg agg = pushed.aggregates.get(i);
                        // COUNT(*), SUM and AVG are read as DOUBLE and then converted to the
                        // aggregate's type. For example, a SUM over INTEGER read as 6.0 becomes
                        // the long 6.
                        int type = 71 == agg.code || 72 == agg.code || 75 == agg.code ? Types.DOUBLE
                                : DataType.jdbcTypeOf(agg.argument.type);
                        row[groups.size() + i] = convert(reader.getValue(agg.key, new SqlTypeInfo(
                                DataType.engineTypeOf(type), 0, 0)), agg.type());
                    }
                    rows.add(row);
                    continue;
                }
                // Every row is as wide as all slots of all sources; this source fills only its own
                // slots, and a join fills the rest.
                Object[] row = new Object[slotSource.size()];
                for (int i = 0; i < source.slots.size(); i++)
                    row[source.slots.get(i)] = reader.getColumnValue(i);
                rows.add(row);
            }
            return rows;
        }

        private List<Object[]> filter(List<Object[]> rows, Cx condition)
        {
            // No condition keeps every row; otherwise only TRUE keeps a row, and FALSE and NULL
            // drop it.
            if (null == condition)
                return rows;
            List<Object[]> kept = new ArrayList<>();
            for (Object[] row : rows)
                if (Boolean.TRUE.equals(condition.ev.eval(row)))
                    kept.add(row);
            return kept;
        }

        /** Inner or left join of the rows with the source's rows; equality on columns is hashed. */
        private List<Object[]> join(List<Object[]> rows, Source source, Cx where, Cx on, boolean left)
        {
            // The joined table runs its own query with the WHERE conjuncts on its columns.
            List<Object[]> right = fetch(source, push(true, source, where, null, null, null, null));
            int leftSlot = -1;
            int rightSlot = -1;
            Join join = select.getJoins().get(sources.indexOf(source) - 1);
            Expression condition = join.getOnExpressions().isEmpty() ? null : and(join.getOnExpressions());
            while (condition instanceof Parenthesis)
                condition = ((Parenthesis) condition).getExpression();
            // A hash join is used only when the ON is a single equality between a column of the
            // joined table and a column of an earlier table. Any other ON is checked on every
            // pair.
            if (condition instanceof EqualsTo)
            {
                try
                {
                    Cx a = compile(((EqualsTo) condition).getLeftExpression(), false);
                    Cx b = compile(((EqualsTo) condition).getRightExpression(), false);
                    if (a.slot >= 0 && b.slot >= 0)
                    {
                        boolean aRight = slotSource.get(a.slot) == source;
                        boolean bRight = slotSource.get(b.slot) == source;
                        if (aRight != bRight)
                        {
                            leftSlot = aRight ? b.slot : a.slot;
                            rightSlot = aRight ? a.slot : b.slot;
                        }
                    }
                }
                catch (SqlEngineException e)
                {
                    // the ON is evaluated on each pair
                }
            }
            // Right rows with a null key are left out of the hash, since an equality with NULL
            // never holds. key() makes 1 and 1.0 land under the same entry.
            Map<Object, List<Object[]>> hashed = new HashMap<>();
            if (leftSlot >= 0)
                for (Object[] row : right)
                    if (null != row[rightSlot])
                        hashed.computeIfAbsent(key(row[rightSlot]), k -> new ArrayList<>()).add(row);
            List<Object[]> out = new ArrayList<>();
            for (Object[] row : rows)
            {
                List<Object[]> candidates = leftSlot < 0 ? right
                        : hashed.getOrDefault(null == row[leftSlot] ? this : key(row[leftSlot]), List.of());
                boolean matched = false;
                for (Object[] other : candidates)
                {
                    // A combined row is the left row's clone with the joined table's slots copied
                    // from the right row.
                    Object[] combined = row.clone();
                    for (int slot : source.slots)
                        combined[slot] = other[slot];
                    // The full ON is still evaluated on hashed candidates, because the ON may hold
                    // more than the hashed equality.
                    if (null == on || Boolean.TRUE.equals(on.ev.eval(combined)))
                    {
                        out.add(combined);
                        matched = true;
                    }
                }
                // LEFT JOIN keeps an unmatched left row with the joined table's slots null.
                if (left && !matched)
                    out.add(row.clone());
            }
            return out;
        }

        /** Groups the rows: each group row holds the GROUP BY values, then the aggregates. */
        private List<Object[]> group(List<Object[]> rows)
        {
            // A LinkedHashMap keeps the groups in the order their first row appears.
            Map<List<Object>, Object[]> states = new LinkedHashMap<>();
            List<Agg> list = new ArrayList<>(aggs.values());
            for (Object[] row : rows)
            {
                List<Object> key = new ArrayList<>();
                Object[] values = new Object[groups.size()];
                for (int i = 0; i < values.length; i++)
                    key.add(key(values[i] = groups.get(i).ev.eval(row)));
                Object[] state = states.computeIfAbsent(key, k -> new Object[groups.size() + list.size()]);
                System.arraycopy(values, 0, state, 0, values.length);
                for (int i = 0; i < list.size(); i++)
                {
                    Agg agg = list.get(i);
                    Object[] acc = (Object[]) state[groups.size() + i];
                    if (null == acc)
                        state[groups.size() + i] = acc = new Object[] { 0L, null, new ArrayList<Object>() };
                    // COUNT(*) has no argument and counts every row through a non-null marker; all
                    // other aggregates skip NULL values.
                    Object value = null == agg.argument ? Boolean.TRUE : agg.argument.ev.eval(row);
                    if (null == value)
                        continue;
                    @SuppressWarnings("unchecked")
                    List<Object> seen = (List<Object>) acc[2];
                    if (agg.distinct)
                    {
                        // DISTINCT does a linear search of the values seen, compared by their key
                        // form.
                        if (seen.contains(key(value)))
                            continue;
                        seen.add(key(value));
                    }
                    acc[0] = (Long) acc[0] + 1;
                    Object current = acc[1];
                    // SUM and AVG accumulate in BigDecimal, so mixed integer and decimal values
                    // add exactly.
                    if (72 == agg.code || 75 == agg.code)
                        acc[1] = null == current ? decimal(value) : ((BigDecimal) current).add(decimal(value));
                    else if (73 == agg.code || 74 == agg.code)
                        acc[1] = null == current || (compare(value, current) < 0) == (73 == agg.code) ? value : current;
                }
            }
            List<Object[]> out = new ArrayList<>(states.values());
            for (Object[] row : out)
                for (int i = 0; i < list.size(); i++)
                    row[groups.size() + i] = result(list.get(i), (Object[]) row[groups.size() + i]);
            return out;
        }

        private Object result(Agg agg, Object[] state)
        {
            // A null state, as emptyGroup passes, counts as zero values.
            long count = null == state ? 0 : (Long) state[0];
            if (71 == agg.code || COUNT_COLUMN == agg.code)
                return count;
            // With no non-null values, SUM, MIN, MAX and AVG are NULL, while the counts are 0.
            if (0 == count)
                return null;
            // AVG is the sum divided by the count as a double, e.g. a sum of 7 over 2 values gives
            // 3.5.
            if (75 == agg.code)
                return ((BigDecimal) state[1]).doubleValue() / count;
            return 72 == agg.code ? convert(state[1], agg.type()) : state[1];
        }

        private Object[] emptyGroup()
        {
            // The row holds only aggregates, which matches the group-row layout when there are no
            // GROUP BY keys.
            Object[] row = new Object[aggs.size()];
            int i = 0;
            for (Agg agg : aggs.values())
                row[i++] = result(agg, null);
            return row;
        }

        // ------------------------------------------------------------ expressions

        private Cx column(Source source, int index)
        {
            // A column referenced again reuses its slot, so a row never holds the same column
            // twice. A new column takes the next slot and is appended to the source's parallel
            // lists.
            Integer column = index;
            int at = source.columns.indexOf(column);
            int slot;
            if (at >= 0)
                slot = source.slots.get(at);
            else
            {
                slot = slotSource.size();
                slotSource.add(source);
                source.slots.add(slot);
                source.columns.add(column);
            }
            ColumnDef def = source.table.columns.get(index);
            int type = def.getTypeCode();
            // The lambda captures the slot number and reads that entry of the plain row.
            Cx cx = new Cx(row -> row[slot], type, source.table.columnNames.get(index));
            cx.slot = slot;
            cx.column = def;
            return cx;
        }

        private boolean matches(Source source, String qualifier)
        {
            // When an alias exists, the table's own name no longer matches as a qualifier.
            return null != source.alias ? source.alias.equalsIgnoreCase(qualifier) : source.table.name.equalsIgnoreCase(qualifier);
        }

        private Cx resolve(Column c) throws SqlEngineException
        {
            String name = unquote(c.getColumnName());
            String qualifier = null == c.getTable() || null == c.getTable().getName() ? null : unquote(c.getTable().getName());
            Cx found = null;
            for (Source source : sources)
            {
                if (null != qualifier && !matches(source, qualifier))
                    continue;
                int index = source.table.find(name);
                if (index < 0)
                    continue;
                // An unqualified name found in two sources is ambiguous and refused.
                if (null != found)
                    throw ErrorFactory.error(8007, name);
                found = column(source, index);
            }
            // A bare true or false that names no column is read as a BOOLEAN literal.
            if (null == found && null == qualifier && (name.equalsIgnoreCase("true") || name.equalsIgnoreCase("false")))
                return new Cx(row -> Boolean.valueOf(name), Types.BOOLEAN, name.toUpperCase());
            if (null == found)
                throw ErrorFactory.error(8004, c.getFullyQualifiedName());
            return found;
        }

        private int groupIndex(int slot)
        {
            for (int i = 0; i < groups.size(); i++)
                if (groups.get(i).slot == slot)
                    return i;
            return -1;
        }

        /** Compiles an expression over the rows, or over the group rows when grouped. */
        Cx compile(Expression e, boolean grouped) throws SqlEngineException
        {
            // x NOT BETWEEN a AND b compiles as NOT (x >= a AND x <= b).
            if (e instanceof Between)
                return compile(((Between) e).isNot() ? new NotExpression(between((Between) e)) : between((Between) e), grouped);
            if (e instanceof Parenthesis)
                return compile(((Parenthesis) e).getExpression(), grouped);
            if (e instanceof Column)
            {
                Cx cx = resolve((Column) e);
                // Inside a grouped expression a column must be a GROUP BY key, and it reads that
                // key's place in the group row. For example, with GROUP BY b, a column b reads
                // row[0] there.
                if (!grouped || cx.slot < 0)
                    return cx;
                int index = groupIndex(cx.slot);
                if (index < 0)
                    throw ErrorFactory.error(8011, e.toString());
                Cx group = new Cx(row -> row[index], cx.type, cx.name);
                group.slot = cx.slot;
                group.column = cx.column;
                return group;
            }
            if (e instanceof Function && isAggregate((Function) e))
            {
                // An aggregate is refused in a context compiled over plain rows, such as WHERE or
                // ON.
                if (!grouped)
                    throw ErrorFactory.error(8005, "aggregate " + e + " here");
                Agg agg = aggregate((Function) e);
                // The position is taken after aggregate() may have added the entry, so a new
                // aggregate gets the last place after the keys.
                int index = groups.size() + new ArrayList<>(aggs.values()).indexOf(agg);
                Cx cx = new Cx(row -> row[index], agg.type(), e.toString());
                cx.aggregate = agg.key;
                return cx;
            }
            if (isConstant(e))
            {
                Object value = constant(e);
                // The value is fixed at compile time, so a parameter is bound once here, not on
                // every row.
                return new Cx(row -> value, engineType(value), e.toString());
            }
            if (e instanceof SignedExpression)
            {
                Cx operand = compile(((SignedExpression) e).getExpression(), grouped);
                boolean minus = '-' == ((SignedExpression) e).getSign();
                return new Cx(row -> minus ? negate(operand.ev.eval(row)) : operand.ev.eval(row), operand.type, e.toString());
            }
            if (e instanceof AndExpression || e instanceof OrExpression)
            {
                Cx l = compile(((net.sf.jsqlparser.expression.BinaryExpression) e).getLeftExpression(), grouped);
                Cx r = compile(((net.sf.jsqlparser.expression.BinaryExpression) e).getRightExpression(), grouped);
                boolean and = e instanceof AndExpression;
                // This is SQL three-valued logic. For AND, a FALSE side decides and any NULL side
                // gives NULL, otherwise TRUE; OR works the same with TRUE. The right side is
                // evaluated only when the left does not decide.
                return new Cx(row -> {
                    Object a = l.ev.eval(row);
                    if (Boolean.valueOf(!and).equals(a))
                        return a;
                    Object b = r.ev.eval(row);
                    if (Boolean.valueOf(!and).equals(b))
                        return b;
                    return null == a || null == b ? null : and;
                }, Types.BOOLEAN, e.toString());
            }
            if (e instanceof NotExpression)
            {
                Cx operand = compile(((NotExpression) e).getExpression(), grouped);
                return new Cx(row -> {
                    Object v = operand.ev.eval(row);
                    return null == v ? null : !(Boolean) v;
                }, Types.BOOLEAN, e.toString());
            }
            if (e instanceof ComparisonOperator)
            {
                Cx l = compile(((ComparisonOperator) e).getLeftExpression(), grouped);
                Cx r = compile(((ComparisonOperator) e).getRightExpression(), grouped);
                int op = operator((ComparisonOperator) e);
                if (op < 0)
                    throw ErrorFactory.error(8005, e.toString());
                // A NULL on either side gives NULL. The codes come from operator(), and 26 (<>) is
                // the default branch.
                return new Cx(row -> {
                    Object a = l.ev.eval(row);
                    Object b = r.ev.eval(row);
                    if (null == a || null == b)
                        return null;
                    int c = compare(a, b);
                    switch (op)
                    {
                    case 21: return c == 0;
                    case 22: return c >= 0;
                    case 23: return c > 0;
                    case 24: return c < 0;
                    case 25: return c <= 0;
                    default: return c != 0;
                    }
                }, Types.BOOLEAN, e.toString());
            }
            if (e instanceof InExpression && ((InExpression) e).getRightExpression() instanceof ExpressionList)
            {
                Cx l = compile(((InExpression) e).getLeftExpression(), grouped);
                List<Cx> values = new ArrayList<>();
                for (Object item : (ExpressionList<?>) ((InExpression) e).getRightExpression())
                    values.add(compile((Expression) item, grouped));
                boolean not = ((InExpression) e).isNot();
                return new Cx(row -> {
                    Object a = l.ev.eval(row);
                    if (null == a)
                        return null;
                    // A match wins over NULL items, and otherwise a NULL item makes the answer
                    // unknown. For example, 3 IN (1, NULL) gives NULL, and so does 3 NOT IN (1,
                    // NULL).
                    boolean unknown = false;
                    for (Cx value : values)
                    {
                        Object b = value.ev.eval(row);
                        if (null == b)
                            unknown = true;
                        else if (0 == compare(a, b))
                            return !not;
                    }
                    return unknown ? null : not;
                }, Types.BOOLEAN, e.toString());
            }
            if (e instanceof IsNullExpression)
            {
                Cx operand = compile(((IsNullExpression) e).getLeftExpression(), grouped);
                boolean not = ((IsNullExpression) e).isNot();
                // IS NULL and IS NOT NULL always give TRUE or FALSE, never NULL.
                return new Cx(row -> (null == operand.ev.eval(row)) != not, Types.BOOLEAN, e.toString());
            }
            if (e instanceof LikeExpression)
            {
                LikeExpression like = (LikeExpression) e;
                Cx l = compile(like.getLeftExpression(), grouped);
                Cx r = compile(like.getRightExpression(), grouped);
                // Only the first character of the ESCAPE value is used, by like().
                Object escape = null == like.getEscape() ? null : constant(like.getEscape());
                boolean not = like.isNot();
                boolean caseless = like.getLikeKeyWord() == LikeExpression.KeyWord.ILIKE;
                return new Cx(row -> {
                    Object a = l.ev.eval(row);
                    Object p = r.ev.eval(row);
                    if (null == a || null == p)
                        return null;
                    return like(a.toString(), p.toString(), null == escape ? null : escape.toString(), caseless) != not;
                }, Types.BOOLEAN, e.toString());
            }
            throw ErrorFactory.error(8005, e.toString());
        }

        private Agg aggregate(Function f) throws SqlEngineException
        {
            // Aggregates are shared by normalized text, so count(x) and COUNT( x ) use one Agg and
            // one key.
            String text = aggregateText(f);
            Agg agg = aggs.get(text);
            if (null != agg)
                return agg;
            int code = 71 + Arrays.asList(AGGREGATES).indexOf(f.getName().toUpperCase());
            Cx argument = null;
            // COUNT(*) can appear either as an all-columns function or as a single AllColumns
            // parameter.
            boolean star = f.isAllColumns() || (null != f.getParameters() && 1 == f.getParameters().size()
                    && f.getParameters().get(0) instanceof AllColumns);
            if (!star)
            {
                if (null == f.getParameters() || 1 != f.getParameters().size())
                    throw ErrorFactory.error(8005, f.toString());
                argument = compile(f.getParameters().get(0), false);
            }
            else if (71 != code)
                throw ErrorFactory.error(8005, f.toString());
            String key = "A" + aggs.size();
            // COUNT with an argument becomes COUNT_COLUMN, so it counts only non-null values.
            agg = new Agg(71 == code && null != argument ? COUNT_COLUMN : code, key, argument, f.isDistinct());
            aggs.put(text, agg);
            return agg;
        }
    }

    /** COUNT(column): counts the non-null values; the adapter has no such function. */
    private static final int COUNT_COLUMN = 76;

    /** Shows only the first columns of the rows of a cursor. */
    private static final class VisibleCursor extends Cursor
    {
        /**
         * Wraps a sorting or list cursor whose rows carry hidden sort keys after the visible
         * columns.
         */
        private final Cursor rows;
        private final int count;

        VisibleCursor(Cursor rows, int count)
        {
            this.rows = rows;
            this.count = count;
        }

        @Override
        public boolean advance()
        {
            return rows.advance();
        }

        @Override
        public Object[] getRow()
        {
            // Each call returns a new array of the first count values; the wrapped row is left as
            // it is.
            return Arrays.copyOf(rows.getRow(), count);
        }

        @Override
        public boolean hasMoreRows()
        {
            return rows.hasMoreRows();
        }

        @Override
        public void close()
        {
            rows.close();
        }
    }

    // ---------------------------------------------------------------- helpers

    private static Expression and(java.util.Collection<Expression> expressions)
    {
        // The result is left-nested, e.g. a, b, c gives (a AND b) AND c; an empty collection gives
        // null.
        Expression result = null;
        for (Expression e : expressions)
            result = null == result ? e : new AndExpression(result, e);
        return result;
    }

    /** x BETWEEN a AND b as x >= a AND x <= b. */
    private static Expression between(Between b)
    {
        // The same left expression object appears in both comparisons.
        return new AndExpression(new GreaterThanEquals().withLeftExpression(b.getLeftExpression())
                .withRightExpression(b.getBetweenExpressionStart()), new MinorThanEquals()
                .withLeftExpression(b.getLeftExpression()).withRightExpression(b.getBetweenExpressionEnd()));
    }

    private static String aggregateText(Function f)
    {
        // Upper-casing and dropping whitespace make textual variants of one aggregate call equal.
        return f.toString().toUpperCase().replaceAll("\\s+", "");
    }

    private static boolean isAggregate(Function f)
    {
        return Arrays.asList(AGGREGATES).contains(f.getName().toUpperCase());
    }

    private static boolean hasAggregate(Expression e)
    {
        if (null == e)
            return false;
        boolean[] found = { false };
        // The visitor walks into nested calls too, so an aggregate inside another function is
        // found.
        e.accept(new ExpressionVisitorAdapter()
        {
            @Override
            public void visit(Function function)
            {
                found[0] |= isAggregate(function);
                super.visit(function);
            }
        });
        return found[0];
    }

    private static int operator(ComparisonOperator c)
    {
        // = 21, >= 22, > 23, < 24, <= 25, <> 26; any other operator gives -1.
        return c instanceof EqualsTo ? 21 : c instanceof GreaterThanEquals ? 22 : c instanceof GreaterThan ? 23
                : c instanceof MinorThan ? 24 : c instanceof MinorThanEquals ? 25 : c instanceof NotEqualsTo ? 26 : -1;
    }

    private static boolean isConstant(Expression e)
    {
        // A sign in front of a constant keeps it constant. The bare words true and false are not
        // listed; resolve handles them.
        return e instanceof LongValue || e instanceof DoubleValue || e instanceof StringValue || e instanceof NullValue
                || e instanceof JdbcParameter || e instanceof DateValue || e instanceof net.sf.jsqlparser.expression.TimestampValue
                || (e instanceof SignedExpression && isConstant(((SignedExpression) e).getExpression()));
    }

    /** The value of a literal or a parameter, in parentheses or not. */
    Object constant(Expression e) throws SqlEngineException
    {
        if (e instanceof Parenthesis)
            return constant(((Parenthesis) e).getExpression());
        if (e instanceof LongValue)
        {
            long value = ((LongValue) e).getValue();
            // A value that fits an int becomes an Integer, otherwise a Long: 5 gives Integer 5,
            // and 3000000000 gives a Long.
            return value == (int) value ? (Object) (int) value : (Object) value;
        }
        if (e instanceof DoubleValue)
            return ((DoubleValue) e).getValue();
        if (e instanceof StringValue)
            return ((StringValue) e).getValue();
        if (e instanceof NullValue)
            return null;
        // Unqualified true or false is read as a boolean, in any case.
        if (e instanceof Column && null == ((Column) e).getTable()
                && ((Column) e).getColumnName().matches("(?i)true|false"))
            return Boolean.valueOf(((Column) e).getColumnName());
        if (e instanceof DateValue)
            return timestamp(new Timestamp(((DateValue) e).getValue().getTime()));
        if (e instanceof net.sf.jsqlparser.expression.TimestampValue)
            return timestamp(((net.sf.jsqlparser.expression.TimestampValue) e).getValue());
        if (e instanceof SignedExpression)
        {
            Object value = constant(((SignedExpression) e).getExpression());
            return '-' == ((SignedExpression) e).getSign() ? negate(value) : value;
        }
        if (e instanceof JdbcParameter)
        {
            Integer index = ((JdbcParameter) e).getIndex();
            // A numbered parameter uses its own number; an unnumbered one takes the next counter
            // value. Numbers run from 1, and one outside the array is an error.
            int i = null == index ? ++nextParam : index;
            if (null == params || i < 1 || i > params.length)
                throw ErrorFactory.error(8008, Integer.toString(i));
            return params[i - 1];
        }
        throw ErrorFactory.error(8005, e.toString());
    }

    static TimestampValue timestamp(Timestamp t)
    {
        // The seconds are floor-divided so times before the epoch round down. For example, -1500
        // ms gives -2 seconds, plus the Timestamp's 500000000 nanos.
        return new TimestampValue(Math.floorDiv(t.getTime(), 1000L), t.getNanos());
    }

    static String unquote(String name)
    {
        // The first and last characters are dropped whenever the first is ", ` or [. For example,
        // "Name" gives Name.
        if (null != name && name.length() > 1 && (name.startsWith("\"") || name.startsWith("`") || name.startsWith("[")))
            return name.substring(1, name.length() - 1);
        return name;
    }

    static boolean isInteger(int type)
    {
        // The engine's own BIGINT code and the JDBC one both count as integers.
        return type == Types.INTEGER || type == Types.SMALLINT || type == Types.TINYINT || type == DataType.BIGINT
                || type == Types.BIGINT;
    }

    private static int engineType(Object value)
    {
        // Any other value, null included, is typed VARCHAR.
        return value instanceof Integer ? Types.INTEGER : value instanceof Long ? DataType.BIGINT
                : value instanceof Double ? Types.DOUBLE : value instanceof BigDecimal ? Types.DECIMAL
                : value instanceof Boolean ? Types.BOOLEAN : value instanceof TimestampValue ? Types.TIMESTAMP : Types.VARCHAR;
    }

    private static SqlType typeOf(Object value)
    {
        int type = engineType(value);
        return Types.DOUBLE == type ? SqlType.DOUBLE : Types.VARCHAR == type ? SqlType.VARCHAR : new SqlType(type, 0, 0);
    }

    /** A literal in the form a column of the JDBC type compares with. */
    static Object coerce(Object value, int jdbcType)
    {
        // Date text of 10 characters, in the yyyy-mm-dd form, gets midnight appended before
        // Timestamp.valueOf. Text it cannot parse throws, which callers catch.
        if (value instanceof String && (Types.TIMESTAMP == jdbcType || Types.DATE == jdbcType))
            return timestamp(Timestamp.valueOf(((String) value).trim().length() == 10 ? value + " 00:00:00" : ((String) value).trim()));
        if (value instanceof String && Types.BOOLEAN == jdbcType)
            return Boolean.valueOf((String) value);
        return value;
    }

    static BigDecimal decimal(Object value)
    {
        // Double and Float go through BigDecimal.valueOf (their decimal text), other Numbers
        // through their long value, and anything else is parsed from its text.
        if (value instanceof BigDecimal)
            return (BigDecimal) value;
        if (value instanceof Double || value instanceof Float)
            return BigDecimal.valueOf(((Number) value).doubleValue());
        if (value instanceof Number)
            return BigDecimal.valueOf(((Number) value).longValue());
        return new BigDecimal(value.toString().trim());
    }

    /** A number in the Java form of the engine type. */
    static Object convert(Object value, int type)
    {
        // Non-numbers, null included, pass through unchanged.
        if (!(value instanceof Number))
            return value;
        Number n = (Number) value;
        switch (type)
        {
        case Types.INTEGER:
            return n.intValue();
        case DataType.BIGINT:
        case Types.BIGINT:
            return n.longValue();
        case Types.DOUBLE:
            return n.doubleValue();
        case Types.DECIMAL:
        case Types.NUMERIC:
            return decimal(n);
        default:
            return value;
        }
    }

    private static Object negate(Object value)
    {
        // Types other than Integer, Long and Double are negated as BigDecimal, numeric text
        // included.
        if (null == value)
            return null;
        if (value instanceof Integer)
            return -(Integer) value;
        if (value instanceof Long)
            return -(Long) value;
        if (value instanceof Double)
            return -(Double) value;
        return decimal(value).negate();
    }

    /** A value as a hash key: numbers by their value. */
    private static Object key(Object value)
    {
        // Trailing zeros are stripped because BigDecimal equality counts scale. This way 2, 2L and
        // 2.0 give equal keys.
        if (value instanceof Number)
            return decimal(value).stripTrailingZeros();
        return value;
    }

    /** Orders two non-null values: numbers by value, text against numbers, dates and booleans by their text. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    static int compare(Object a, Object b)
    {
        // When a Double is involved the comparison is done as double, and other numbers compare as
        // BigDecimal. Numeric text is parsed against a number. A failed parse or conversion falls
        // through to comparing the two values as text.
        try
        {
            if (a instanceof Number && b instanceof Number)
            {
                if (a instanceof Double || b instanceof Double)
                    return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
                return decimal(a).compareTo(decimal(b));
            }
            if (a instanceof Number && b instanceof String)
                return decimal(a).compareTo(decimal(b));
            if (a instanceof String && b instanceof Number)
                return decimal(a).compareTo(decimal(b));
            // For different classes, text is coerced toward the other side's type, e.g. text
            // against a TimestampValue is parsed as a timestamp.
            if (!a.getClass().equals(b.getClass()))
            {
                if (a instanceof String)
                    a = coerce(a, b instanceof TimestampValue ? Types.TIMESTAMP : b instanceof Boolean ? Types.BOOLEAN : Types.VARCHAR);
                if (b instanceof String)
                    b = coerce(b, a instanceof TimestampValue ? Types.TIMESTAMP : a instanceof Boolean ? Types.BOOLEAN : Types.VARCHAR);
            }
            if (a.getClass().equals(b.getClass()) && a instanceof Comparable)
                return ((Comparable) a).compareTo(b);
        }
        catch (RuntimeException e)
        {
            // compared as text below
        }
        return a.toString().compareTo(b.toString());
    }

    /** SQL LIKE: % any text, _ one character, escape before either takes it literally. */
    static boolean like(String value, String pattern, String escape, boolean caseless)
    {
        // Example: the pattern a\_% with escape \ becomes a quoted a, a quoted _ and then .*. An
        // escape character at the very end is kept as a literal.
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++)
        {
            char c = pattern.charAt(i);
            if (null != escape && !escape.isEmpty() && c == escape.charAt(0) && i + 1 < pattern.length())
                regex.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
            else if ('%' == c)
                regex.append(".*");
            else if ('_' == c)
                regex.append('.');
            else
                regex.append(Pattern.quote(String.valueOf(c)));
        }
        // DOTALL lets % and _ match line breaks, and matches() requires the whole value to fit the
        // pattern.
        return Pattern.compile(regex.toString(), Pattern.DOTALL | (caseless ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0))
                .matcher(value).matches();
    }
}
