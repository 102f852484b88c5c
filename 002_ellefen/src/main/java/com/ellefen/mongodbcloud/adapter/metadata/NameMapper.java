package com.ellefen.mongodbcloud.adapter.metadata;

import com.ellefen.mongodbcloud.adapter.AdapterContext;
import com.ellefen.mongodbcloud.adapter.AdapterProperties;

/**
 * Gives the packages, tables and columns of the adapter metadata their SQL names. The engine sets
 * config and metaData, calls assignNames, then asks for each name.
 */
public abstract class NameMapper extends TypeInfoBase
{
    public AdapterProperties config;
    public MetaDataBase metaData;

    public abstract void assignNames(AdapterContext context);

    /** The SQL names the engine reads; null for what the mapper skips. */
    public String sqlName(TableList table) { return shouldSkipTable(table) ? null : mapTableName(table); }
    public String sqlName(MetaContainer container) { return shouldSkipContainer(container) ? null : mapContainerName(container); }
    public String sqlName(ColumnDef column) { return shouldSkipColumn(column) ? null : mapFieldName(column); }

    protected abstract boolean shouldSkipTable(TableList table);

    protected abstract boolean shouldSkipContainer(MetaContainer container);

    protected abstract boolean shouldSkipColumn(ColumnDef column);

    protected abstract String mapTableName(TableList table);

    protected abstract String mapContainerName(MetaContainer container);

    protected abstract String mapFieldName(ColumnDef column);

    /** The SQL name for a native name; names are kept as they are (the engine quotes them). */
    protected String nameFor(String nativeName)
    {
        return nativeName;
    }
}
