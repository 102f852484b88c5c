package com.ellefen.lanlaren.adapter;

import com.ellefen.lanlaren.error.AdapterException;

/** Forward reader of query result rows; nested readers hold the rows of joined child queries. */
public interface RowReader {
    boolean next() throws AdapterException;

    void close() throws AdapterException;

    int getNestedCount();

    RowReader getNestedReader(int index) throws AdapterException;
}
