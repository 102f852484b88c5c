package com.ellefen.mongodbcloud.sql.navigator;

import com.ellefen.mongodbcloud.sql.ColumnSet;
import com.ellefen.mongodbcloud.sql.SortOrder;
import com.ellefen.mongodbcloud.sql.SqlStatement;

import java.util.Comparator;
import java.util.Map;

/**
 * A set of rows the engine loads (startLoad, addRow..., endLoad), combines with another set
 * (UNION through addAll/appendAll, EXCEPT through mergeWith, INTERSECT through intersectWith)
 * and reads. compare orders two rows on the key range keyStart..keyStart+keyLength. rowMap, when
 * set, registers each row loaded.
 */
public abstract class RowSetCursor extends Cursor implements Comparator<Object>
{
    protected static final Object[][] EMPTY_BLOCKS = new Object[0][];

    protected final ColumnSet columns;
    protected Map<Object, Object> rowMap;
    protected int keyStart;
    protected int keyLength;
    /** Largest row size seen, in ColumnSet.rowSize bytes. */
    protected int maxRowSize;

    protected RowSetCursor(SqlStatement statement, ColumnSet columns)
    {
        this.columns = columns;
        this.keyLength = columns.visibleColumnCount;
    }

    public abstract void startLoad(SqlStatement stmt);

    public abstract void addRow(Object[] row);

    public abstract void insertSorted(Object[] row);

    public abstract void endLoad(SqlStatement stmt);

    public abstract void addAll(SqlStatement stmt, RowSetCursor input);

    public abstract void appendAll(SqlStatement stmt, RowSetCursor input);

    public abstract void mergeWith(SqlStatement stmt, RowSetCursor right);

    public abstract void mergeAllWith(SqlStatement stmt, RowSetCursor right);

    public abstract void intersectWith(SqlStatement stmt, RowSetCursor right);

    public abstract void intersectAllWith(SqlStatement stmt, RowSetCursor right);

    public abstract boolean isSorted();

    public abstract int currentRowSize();

    public abstract void setSortOrder(SqlStatement stmt, SortOrder order);

    public abstract void setKeyRange(int keyStart, int keyLength);
}
