/*
 * Declares a cursor over a small command result: next moves to a row, rewind goes back to the
 * start, and the per-column methods describe and read the current row.
 */
package com.ellefen.mongodbcloud.adapter;

/**
 * A small row set returned by adapter commands.
 */
public interface CommandRowSet
{
    boolean next();

    void rewind();

    Object getObject(int columnIndex);

    int getColumnCount();

    String getColumnName(int columnIndex);

    int getColumnType(int columnIndex);

    int getPrecision(int columnIndex);

    int getScale(int columnIndex);

    int getDisplaySize(int columnIndex);

    int getNullability(int columnIndex);
}
