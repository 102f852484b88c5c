package com.ellefen.lanlaren.adapter;

import com.ellefen.lanlaren.error.AdapterException;

/** Rows a command (procedure) returns, with their column descriptions; columns count from 0. */
public interface CommandResult {
    int getColumnCount();

    int getColumnType(int column);

    int getPrecision(int column);

    int getScale(int column);

    int getColumnDisplaySize(int column);

    String getColumnName(int column);

    boolean next() throws AdapterException;

    Object getObject(int column) throws AdapterException;

    void close() throws AdapterException;
}
