/*
 * Steps through a list of rows by index, with rowsAvailable set once from the list size at
 * construction.
 */
package com.ellefen.mongodbcloud.sql.navigator;

import java.util.List;

/** A cursor over rows held in a list. */
public class ListCursor extends Cursor
{
    private final List<Object[]> rows;

    public ListCursor(List<Object[]> rows)
    {
        this.rows = rows;
        this.rowsAvailable = rows.size();
    }

    @Override
    public boolean advance()
    {
        // Past the end, currentIndex stays at the list size: with two rows, the third advance sets
        // it to 2 and returns false.
        if (currentIndex + 1 >= rows.size())
        {
            currentIndex = rows.size();
            return false;
        }
        currentIndex++;
        return true;
    }

    @Override
    public Object[] getRow()
    {
        return rows.get(currentIndex);
    }

    @Override
    public boolean hasMoreRows()
    {
        return currentIndex + 1 < rows.size();
    }

    @Override
    public void close()
    {
    }
}
