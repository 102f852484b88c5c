/*
 * Feeds (INTEGER, VARCHAR) rows into a SortingCursor and reads back the sorted result. Each row is
 * added with addRow, endLoad is called, and the rows are then read with advance and getRow.
 * statement builds a SqlStatement whose sort row limit and spill directory are set by the test, so
 * the parameterized tests run every case twice: once spilling to files with a limit of 3, and once
 * in memory with a limit of 100. The tests cover column keys, query keys, DISTINCT, offset and
 * limit with reset, EXCEPT, EXCEPT ALL and INTERSECT merges, and removal of the spill files on
 * close.
 */
package com.ellefen.mongodbcloud.sql.navigator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ellefen.mongodbcloud.sql.QueryPlan;
import com.ellefen.mongodbcloud.sql.ResultColumn;
import com.ellefen.mongodbcloud.sql.SelectNode;
import com.ellefen.mongodbcloud.sql.SortOrder;
import com.ellefen.mongodbcloud.sql.SortedColumnSet;
import com.ellefen.mongodbcloud.sql.SqlEngine;
import com.ellefen.mongodbcloud.sql.SqlStatement;
import com.ellefen.mongodbcloud.sql.persist.SettingsStore;
import com.ellefen.mongodbcloud.sql.types.DataType;

import java.nio.file.Path;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Rows are (INTEGER, VARCHAR); a row limit of 3 makes the sort spill to files. */
class SortingCursorTest
{
    private static final ResultColumn[] COLUMNS =
            { new ResultColumn(new DataType(Types.INTEGER), "ID"), new ResultColumn(new DataType(Types.VARCHAR), "NAME") };
    /**
     * A SortOrder with no keys. As the cursor is used here, it makes every column a key, in column
     * order.
     */
    private static final SortOrder NO_KEYS = new SortOrder(new int[0], new boolean[0], new boolean[0]);

    private static SqlStatement statement(int rowsInMemory, SortOrder queryKeys)
    {
        // Uses the system temporary directory when the test does not check the spill files.
        return statement(rowsInMemory, queryKeys, System.getProperty("java.io.tmpdir"));
    }

    /** A statement whose sorts put their spill files in tempDir. */
    private static SqlStatement statement(int rowsInMemory, SortOrder queryKeys, String tempDir)
    {
        QueryPlan plan = new QueryPlan(new SelectNode(new SortedColumnSet(COLUMNS, 2, queryKeys)));
        // Overriding getTempDirectory decides where the sort writes the files it spills.
        SettingsStore settings = new SettingsStore()
        {
            @Override
            public String getTempDirectory()
            {
                return tempDir;
            }
        };
        // getSortRowLimit is the number of rows the sort keeps in memory. With 3, the seven ROWS
        // cannot all fit, so the sort spills.
        return new SqlStatement(new SqlEngine(settings), plan)
        {
            @Override
            public int getSortRowLimit()
            {
                return rowsInMemory;
            }
        };
    }

    private static SortingCursor load(SqlStatement stmt, SortOrder keys, boolean distinct, int[] range, Object[]... rows)
    {
        SortedColumnSet columns = new SortedColumnSet(COLUMNS, 2, keys);
        columns.distinct = distinct;
        // The range is {offset, limit}. {0, Integer.MAX_VALUE} reads every row.
        SortingCursor cursor = new SortingCursor(stmt, columns, range);
        for (Object[] row : rows)
            cursor.addRow(row);
        // endLoad ends the loading phase, and it must run before advance. A merge that is later
        // done on this cursor is closed with a second endLoad.
        cursor.endLoad(stmt);
        return cursor;
    }

    private static SortingCursor load(SqlStatement stmt, boolean distinct, Object[]... rows)
    {
        return load(stmt, NO_KEYS, distinct, new int[] { 0, Integer.MAX_VALUE }, rows);
    }

    private static List<String> read(SortingCursor cursor)
    {
        List<String> out = new ArrayList<>();
        while (cursor.advance())
            out.add(Arrays.toString(cursor.getRow()));
        return out;
    }

    private static Object[] r(Integer id, String name)
    {
        return new Object[] { id, name };
    }

    /**
     * Includes a repeated id 1, a repeated name a and a null id, so that ties and null are both
     * sorted.
     */
    private static final Object[][] ROWS =
            { r(3, "c"), r(1, "b"), r(2, "b"), r(null, "x"), r(5, "a"), r(4, "a"), r(1, "a") };

    @ParameterizedTest
    @ValueSource(ints = { 3, 100 })
    void ordersByColumnKeysDescendingWithNullsFirst(int sortRowLimit)
    {
        // Sorts name descending, then id ascending. x is the highest name, so [null, x] comes
        // first. Among the b rows the ids run 1, 2, and among the a rows 1, 4, 5.
        SortOrder nameDescIdAsc = new SortOrder(new int[] { 1, 0 }, new boolean[] { true, false }, new boolean[2]);
        SortingCursor cursor = load(statement(sortRowLimit, NO_KEYS), nameDescIdAsc, false,
                new int[] { 0, Integer.MAX_VALUE }, ROWS);
        assertEquals(List.of("[null, x]", "[3, c]", "[1, b]", "[2, b]", "[1, a]", "[4, a]", "[5, a]"), read(cursor));
    }

    @ParameterizedTest
    @ValueSource(ints = { 3, 100 })
    void ordersByQueryKeysThenTheOtherColumns(int sortRowLimit)
    {
        SortOrder byName = new SortOrder(new int[] { 1 }, new boolean[1], new boolean[1]);
        SortingCursor cursor = load(statement(sortRowLimit, byName), false, ROWS);
        // Rows are sorted by name, and ties are broken by id: the a rows give 1, 4, 5.
        assertEquals(List.of("[1, a]", "[4, a]", "[5, a]", "[1, b]", "[2, b]", "[3, c]", "[null, x]"), read(cursor));
        // without any keys every visible column is a key, in column order
        cursor = load(statement(sortRowLimit, NO_KEYS), false, ROWS);
        // The rows sort by id first and name second, so [1, a] comes before [1, b], and the null
        // id comes last.
        assertEquals(List.of("[1, a]", "[1, b]", "[2, b]", "[3, c]", "[4, a]", "[5, a]", "[null, x]"), read(cursor));
    }

    @ParameterizedTest
    @ValueSource(ints = { 3, 100 })
    void distinctDropsDuplicates(int sortRowLimit)
    {
        // Seven rows made of three distinct values collapse to those three values, in sorted
        // order.
        SortingCursor cursor = load(statement(sortRowLimit, NO_KEYS), true,
                r(2, "b"), r(1, "a"), r(2, "b"), r(1, "a"), r(3, "c"), r(2, "b"), r(1, "a"));
        assertEquals(List.of("[1, a]", "[2, b]", "[3, c]"), read(cursor));
    }

    @ParameterizedTest
    @ValueSource(ints = { 3, 100 })
    void offsetAndLimit(int sortRowLimit)
    {
        // With offset 2 and limit 3 over the sorted rows [1,a] [1,b] [2,b] [3,c] [4,a] [5,a]
        // [null,x], the cursor skips two rows and returns the next three.
        SortingCursor cursor = load(statement(sortRowLimit, NO_KEYS), NO_KEYS, false, new int[] { 2, 3 }, ROWS);
        assertEquals(List.of("[2, b]", "[3, c]", "[4, a]"), read(cursor));
        cursor.resetCursor();
        assertEquals(3, read(cursor).size());
        // a reset part way through reads the same rows again
        cursor.resetCursor();
        cursor.advance();
        cursor.resetCursor();
        assertEquals(List.of("[2, b]", "[3, c]", "[4, a]"), read(cursor));
    }

    @ParameterizedTest
    @ValueSource(ints = { 3, 100 })
    void exceptAndIntersect(int sortRowLimit)
    {
        SqlStatement stmt = statement(sortRowLimit, NO_KEYS);
        Object[][] left = { r(4, "d"), r(1, "a"), r(2, "b"), r(3, "c"), r(2, "b") };
        Object[][] right = { r(5, "e"), r(2, "b"), r(4, "d") };

        // The distinct left side {1a, 2b, 3c, 4d} minus the right side {2b, 4d, 5e} leaves 1a and
        // 3c. 5e, which is not on the left, has no effect.
        SortingCursor except = load(stmt, true, left);
        except.mergeWith(stmt, load(stmt, false, right));
        except.endLoad(stmt);
        assertEquals(List.of("[1, a]", "[3, c]"), read(except));

        // EXCEPT ALL: each right row takes away one left row
        SortingCursor exceptAll = load(stmt, false, left);
        exceptAll.mergeAllWith(stmt, load(stmt, false, right));
        exceptAll.endLoad(stmt);
        assertEquals(List.of("[1, a]", "[2, b]", "[3, c]"), read(exceptAll));

        // Only 2b and 4d are on both sides, and with distinct each appears once.
        SortingCursor intersect = load(stmt, true, left);
        intersect.intersectWith(stmt, load(stmt, false, right));
        intersect.endLoad(stmt);
        assertEquals(List.of("[2, b]", "[4, d]"), read(intersect));
    }

    @Test
    void closingRemovesTheSpillFiles(@TempDir Path dir)
    {
        SqlStatement stmt = statement(3, NO_KEYS, dir.toString());
        SortingCursor sorted = load(stmt, false, ROWS);
        assertEquals(7, read(sorted).size());
        sorted.close();
        // Closing the cursor deletes every spill file it wrote, leaving the directory empty.
        assertEquals(0, dir.toFile().list().length);
        // the rows an EXCEPT reads from are in a spill file of their own
        SortingCursor except = load(stmt, true, ROWS);
        SortingCursor right = load(stmt, false, r(2, "b"));
        except.mergeWith(stmt, right);
        except.endLoad(stmt);
        // All seven ROWS are different, so removing 2b leaves 6.
        assertEquals(6, read(except).size());
        except.close();
        // The right cursor's spill file belongs to that cursor, so both cursors are closed before
        // the directory is checked.
        right.close();
        assertEquals(0, dir.toFile().list().length);
    }
}
