package com.ellefen.mongodbcloud.sql.navigator;

/** A forward cursor over rows. currentIndex is -1 before the first row. */
public abstract class Cursor
{
    public int rowsAvailable;
    public int currentIndex = -1;

    /** Moves to the next row; false when there is none. */
    public abstract boolean advance();

    public abstract Object[] getRow();

    public abstract boolean hasMoreRows();

    public abstract void close();

    /** Goes back before the first row. */
    public void resetCursor()
    {
        currentIndex = -1;
    }
}
