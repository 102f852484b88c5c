package com.ellefen.lanlaren.adapter.metadata;

/**
 * A column of a pseudo-table (a command's result or parameters).
 */
public abstract class MetaDataFieldBase {
    protected String name;
    protected int size;
    protected int position;
    protected int ordinal;
    protected int index;
    protected int kind;
    /** The java.sql.Types code of a command parameter's values. */
    protected int sqlType = java.sql.Types.VARCHAR;

    public String getName() {
        return name;
    }

    public int getSqlType() {
        return sqlType;
    }

    public int getKind() {
        return kind;
    }

    public String getDisplayName(int dir) {
        return name;
    }

    public String getRemarks(int encoding) {
        return null;
    }

    public int getPrecision() {
        return size;
    }
}
