/*
 * Holds the schema and table name a statement addresses, the table's metadata class and its
 * columns, all fixed when it is built; getColumn reaches the columns by position.
 */
package com.ellefen.lanlaren.adapter.metadata;

/**
 * The table a statement addresses: its schema and name, its metadata class and its columns.
 */
public class MetaDataRequest {
    private final String schema;
    private final String tableName;
    private final MetaDataClassBase metaData;
    private final MetaDataColumn[] columns;

    public MetaDataRequest(String schema, String tableName, MetaDataClassBase metaData, MetaDataColumn[] columns) {
        this.schema = schema;
        this.tableName = tableName;
        this.metaData = metaData;
        this.columns = columns;
    }

    public String getSchema() {
        return schema;
    }

    public String getTableName() {
        return tableName;
    }

    public MetaDataClassBase getMetaData() {
        return metaData;
    }

    /**
     * Returns the array held, not a copy, so changes made through it show in getColumn and
     * getColumnCount.
     */
    public MetaDataColumn[] getColumns() {
        return columns;
    }

    public int getColumnCount() {
        return columns.length;
    }

    /**
     * Indexes the array directly, so index must run from 0 to getColumnCount() minus 1, or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    public MetaDataColumn getColumn(int index) {
        return columns[index];
    }
}
