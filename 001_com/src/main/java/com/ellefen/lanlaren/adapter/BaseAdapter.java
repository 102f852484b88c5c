/*
 * Abstract and stateless: a subclass supplies the table metadata, reset, the transactional flag,
 * parameter binding, connect and disconnect, and table creation.
 */
package com.ellefen.lanlaren.adapter;

import com.ellefen.lanlaren.adapter.metadata.TableMetadata;
import com.ellefen.lanlaren.error.AdapterException;
import com.ellefen.lanlaren.sql.ParameterBinding;

/** Table-level services an adapter offers the engine (local tables, parameters). */
public abstract class BaseAdapter {
    public abstract TableMetadata getMetadata();

    public abstract void reset() throws AdapterException;

    public abstract boolean isTransactional();

    /**
     * Receives the adapter connection along with the table metadata and the parameter's name and
     * binding.
     */
    public abstract void bindParameter(AdapterConnection conn, TableMetadata metaData, String name,
            ParameterBinding param) throws AdapterException;

    public abstract void connect(AdapterConnection context) throws AdapterException;

    public abstract void disconnect() throws AdapterException;

    public abstract void createTable(TableMetadata meta) throws AdapterException;
}
